/*
 * Hook that GsonRequest calls after parsing a response, before the content-provider commit.
 */
package io.heirloom.app.net;

public interface INetworkRequestHooks {
    void preNetworkContentProviderCommit();
}
