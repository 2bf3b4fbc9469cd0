// Stand-in for Airship's config options (see Autopilot): holds the keys the app's autopilot sets.
package com.urbanairship;

public final class AirshipConfigOptions {
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;
    public final int logLevel;

    private AirshipConfigOptions(Builder builder) {
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        inProduction = builder.inProduction;
        logLevel = builder.logLevel;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;
        private int logLevel;

        public Builder setDevelopmentAppKey(String key) {
            developmentAppKey = key;
            return this;
        }

        public Builder setDevelopmentAppSecret(String secret) {
            developmentAppSecret = secret;
            return this;
        }

        public Builder setProductionAppKey(String key) {
            productionAppKey = key;
            return this;
        }

        public Builder setProductionAppSecret(String secret) {
            productionAppSecret = secret;
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public Builder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
