/* Stand-in for Meta Audience Network (an ad service, not served): an ad its listener is told about. */
package com.facebook.ads;

public interface Ad {
}
