/*
 * Adapts a zzef to the zzil interface by forwarding every call to the held delegate and returning
 * its result unchanged; it keeps no state beyond that reference. Method names on the two sides
 * mostly differ, so each one is paired by hand: zzg goes to zzi, zzh to zzm, zzu to zzC, zzw to
 * zzK and zzx to zzP, while zza and zzb keep their names. Arguments pass through in the same
 * order.
 */
package measurement2;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.internal.zzhf;
import com.google.android.gms.measurement.internal.zzhg;
import com.google.android.gms.measurement.internal.zzil;

import java.util.List;
import java.util.Map;

public final class AppMeasurementWrapper implements zzil {
    public final zzef delegate;


    /**
     * The delegate is stored as given; a null delegate makes every later call throw
     * NullPointerException.
     */
    public AppMeasurementWrapper(zzef delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int zza(String origin) {
        return this.delegate.zza(origin);
    }

    @Override
    public final long zzb() {
        return this.delegate.zzb();
    }

    @Override
    public final Object zzg(int index) {
        return this.delegate.zzi(index);
    }

    @Override
    public final String zzh() {
        return this.delegate.zzm();
    }

    @Override
    public final String zzi() {
        return this.delegate.zzn();
    }

    @Override
    public final String zzj() {
        return this.delegate.zzo();
    }

    @Override
    public final String zzk() {
        return this.delegate.zzp();
    }

    @Override
    public final List zzm(String origin, String name) {
        return this.delegate.zzq(origin, name);
    }

    @Override
    public final Map zzo(String origin, String name, boolean flag) {
        return this.delegate.zzr(origin, name, flag);
    }

    @Override
    public final void zzp(String name) {
        this.delegate.zzv(name);
    }

    @Override
    public final void zzq(String origin, String name, Bundle bundle) {
        this.delegate.zzw(origin, name, bundle);
    }

    @Override
    public final void zzr(String name) {
        this.delegate.zzx(name);
    }

    @Override
    public final void zzs(String origin, String name, Bundle bundle) {
        this.delegate.zzz(origin, name, bundle);
    }

    @Override
    public final void zzt(String origin, String name, Bundle bundle, long timestamp) {
        this.delegate.zzA(origin, name, bundle, timestamp);
    }

    @Override
    public final void zzu(zzhg listener) {
        // zzu and zzx both take a zzhg but reach different delegate methods, zzC here and zzP
        // below, so the two must not be swapped.
        this.delegate.zzC(listener);
    }

    @Override
    public final void zzv(Bundle bundle) {
        this.delegate.zzE(bundle);
    }

    @Override
    public final void zzw(zzhf listener) {
        this.delegate.zzK(listener);
    }

    @Override
    public final void zzx(zzhg listener) {
        this.delegate.zzP(listener);
    }
}
