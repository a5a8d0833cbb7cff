// Stand-in for MaxLeap IM's socket service (not served by any registry): only its options, which
// MLParrot keeps; the client id is the user it logs in as.
package com.maxleap.im;

public class IMSocketService {

    public static class Options {
        String app;
        String key;
        String client;
        String install;
        int reconnections;

        public Options app(String app) {
            this.app = app;
            return this;
        }

        public Options key(String key) {
            this.key = key;
            return this;
        }

        public Options client(String client) {
            this.client = client;
            return this;
        }

        public Options install(String install) {
            this.install = install;
            return this;
        }

        public Options enableReconnection(int times) {
            this.reconnections = times;
            return this;
        }
    }
}
