// Stand-in for the player SDK's guide list screen (org.zenvenix.player), which can't be had: a plain, empty Fragment.
package org.zenvenix.player.feature.playerGuideList.view

import androidx.fragment.app.Fragment

class IPSDKPlayerGuidesFragmentPlayer : Fragment()
