/*
 * Privacy policy text page. It only supplies TextPageFragment with its title string and raw text
 * resource.
 */
package com.sellalia.common.catalog.contentdetails;

import com.sellalia.common.catalog.R;

public final class PrivacyPolicyFragment extends TextPageFragment {
  @Override
  protected final int getTitleRes() {
    return R.string.settings_item_privacy_title;
  }

  @Override
  protected final int getContentRes() {
    return R.raw.privacy_policy;
  }
}
