package app.watch.face.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * The screen shown in the nav host, the primary navigation fragment of [fragmentManager].
 */
fun currentNavigationFragment(fragmentManager: FragmentManager): Fragment? =
    fragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment
