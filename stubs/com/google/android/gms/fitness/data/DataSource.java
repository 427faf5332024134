package com.google.android.gms.fitness.data;

/** Stand-in for play-services-fitness: where a data set comes from. */
public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    public String packageName;
    public DataType dataType;
    public String streamName;
    public String name;
    public int type;

    public DataType getDataType() {
        return dataType;
    }

    public static final class Builder {
        public final DataSource source = new DataSource();

        public Builder setAppPackageName(String packageName) {
            source.packageName = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        public Builder setName(String name) {
            source.name = name;
            return this;
        }

        public Builder setStreamName(String streamName) {
            source.streamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            source.type = type;
            return this;
        }

        /**
         * Builds even without a data type, which the library refuses; DataSet.toJson then fails on
         * the missing type.
         */
        public DataSource build() {
            return source;
        }
    }
}
