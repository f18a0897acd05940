/*
 * Zero-argument function object that returns the constant 500L on every call.
 */
package org.zenvenix.creator.feature.guide.view

class IPSDKSearchGuideFragmentMSearchDelayClosure2 : () -> Long {
  override fun invoke(): Long {
    return 500L
  }
}
