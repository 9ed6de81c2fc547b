// Stand-in for Play Integrity's StandardIntegrityManager (a Play Store service, AAR only). It gives
// no verdict: preparing fails for a cloud project number that is not positive, else hands out a
// provider whose token is plainly not an attestation, so it never passes an integrity check.
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;

public class StandardIntegrityManager {

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        // Play Integrity completes its tasks later, but this stub completes the task before
        // returning it, so listeners run at once in the caller.
        Task<StandardIntegrityTokenProvider> task = new Task<>();
        long projectNumber = request.cloudProjectNumber;
        if (projectNumber <= 0) {
            // Play Integrity reports a failure as a StandardIntegrityException that carries an
            // error code, while this stub fails only here, with an IllegalArgumentException.
            task.setException(new IllegalArgumentException("Invalid cloud project number: " + projectNumber));
        } else {
            task.setResult(tokenRequest -> {
                Task<StandardIntegrityToken> token = new Task<>();
                token.setResult(new StandardIntegrityToken("not-an-attestation:" + projectNumber));
                return token;
            });
        }
        return task;
    }

    public static class PrepareIntegrityTokenRequest {
        private final long cloudProjectNumber;

        private PrepareIntegrityTokenRequest(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private long cloudProjectNumber;

            public Builder setCloudProjectNumber(long cloudProjectNumber) {
                this.cloudProjectNumber = cloudProjectNumber;
                return this;
            }

            public PrepareIntegrityTokenRequest build() {
                return new PrepareIntegrityTokenRequest(cloudProjectNumber);
            }
        }
    }

    public static class StandardIntegrityTokenRequest {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public StandardIntegrityTokenRequest build() {
                return new StandardIntegrityTokenRequest();
            }
        }
    }

    public interface StandardIntegrityTokenProvider {
        Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request);
    }

    public static class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
