/*
 * Declares how a model copies its state into and out of an Android Bundle.
 */
package io.heirloom.app.common.model;

import android.os.Bundle;

public interface IBundleModel {
    void toBundle(Bundle outBundle);
    void fromBundle(Bundle inBundle);
}
