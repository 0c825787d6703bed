/*
 * Stand-in for Simple Facebook's SimpleFacebookConfiguration: keeps the app id, namespace and
 * permissions; the sign-in stand-in grants the permissions given here.
 */
package com.sromku.simple.fb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleFacebookConfiguration {
    final String appId;
    final String namespace;
    /**
     * This stub keeps every permission in one list, whereas the library's configuration sorts them
     * into read and publish permissions.
     */
    final List<Permission> permissions;

    private SimpleFacebookConfiguration(Builder builder) {
        appId = builder.appId;
        namespace = builder.namespace;
        permissions = builder.permissions;
    }

    public static class Builder {
        private String appId;
        private String namespace;
        private List<Permission> permissions = new ArrayList<Permission>();

        public Builder() {
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            this.permissions = new ArrayList<Permission>(Arrays.asList(permissions));
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(this);
        }
    }
}
