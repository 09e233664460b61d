// Stand-in for Branch's io.branch.referral.BranchError (deep-link/referral service SDK): the error
// type of its callbacks; the stand-in never fails, so none is made.
package io.branch.referral;

public class BranchError {
}
