package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for play-services-fitness: the sign-in extension naming the data types asked for. */
public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    public final List<Scope> scopes;

    FitnessOptions(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return scopes;
    }

    public static final class Builder {
        public final List<Scope> scopes = new ArrayList<>();

        /**
         * Any access other than ACCESS_WRITE asks for read here; the library rejects values other
         * than its two access constants.
         */
        public Builder addDataType(DataType type, int access) {
            Scope scope = new Scope("https://www.googleapis.com/auth/fitness." + type.scope
                    + (access == ACCESS_WRITE ? ".write" : ".read"));
            if (!scopes.contains(scope))
                scopes.add(scope);
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(scopes);
        }
    }
}
