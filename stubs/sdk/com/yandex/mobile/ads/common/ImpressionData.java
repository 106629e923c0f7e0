// Stand-in for the Yandex Mobile Ads SDK (old API, 5.x): the impression data handed to onImpression.
package com.yandex.mobile.ads.common;

/**
 * Empty here, while the real interface exposes the impression as JSON through getRawData().
 */
public interface ImpressionData {
}
