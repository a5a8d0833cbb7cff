// Stand-in for MaxLeap IM's socket service (not served by any registry): only its options, of
// which MLParrot uses the client id, the user it logs in as; the relay needs no other.
package com.maxleap.im;

public class IMSocketService {

    public static class Options {
        String client;

        public Options app(String app) {
            return this;
        }

        public Options key(String key) {
            return this;
        }

        public Options client(String client) {
            this.client = client;
            return this;
        }

        public Options install(String install) {
            return this;
        }

        public Options enableReconnection(int times) {
            return this;
        }
    }
}
