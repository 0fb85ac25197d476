/*
 * Callback that receives a news string delivered by a push.
 */
package com.ralnozo.zcgbim.push;

public interface NewsListener {
    void onNewsReceived(final String news);
}
