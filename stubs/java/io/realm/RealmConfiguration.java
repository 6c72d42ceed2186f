// Stand-in for the Realm SDK, which is not served; only the members this app calls.
// Realm's core is a native library for Android devices that does not load on the JVM, so this
// is a plain configuration holder.
package io.realm;

/** Name and migration policy of a Realm file. */
public final class RealmConfiguration {

    public static final String DEFAULT_NAME = "default.realm";

    private final String name;
    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(String name, boolean deleteRealmIfMigrationNeeded) {
        this.name = name;
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    public String getName() {
        return name;
    }

    public boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private String name = DEFAULT_NAME;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty name is required");
            }
            this.name = name;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name, deleteRealmIfMigrationNeeded);
        }
    }
}
