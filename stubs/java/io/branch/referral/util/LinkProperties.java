// Stand-in for Branch's io.branch.referral.util.LinkProperties (deep-link/referral service SDK):
// the app sets no link properties, so it holds none.
package io.branch.referral.util;

public class LinkProperties {
}
