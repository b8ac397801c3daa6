/*
 * Shows a branded about-us screen. It inflates the layout and finds its views, then fills them
 * from the brand object held by the app: one typeface for all texts, the brand's text and link
 * colours, its logo, and HTML-formatted about and contact texts. The phone and email rows are made
 * visible only when the brand supplies a non-empty value.
 */
package com.alraro.core.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alraro.core.R;
import com.alraro.core.TransaxApp;
import com.alraro.core.model.BrandImpl;
import com.alraro.core.utils.Constants;

public class AboutUsFragment extends Fragment {

  private TextView txt_aboutUsText;
  private TextView txt_heading;
  private ImageView imgLogo;
  private TextView txt_contactUsText;
  private TextView txt_phone;
  private TextView txt_email;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.about_us_screen, container, false);
    txt_aboutUsText = (TextView) view.findViewById(R.id.aboutUsText);
    txt_heading = (TextView) view.findViewById(R.id.heading);
    imgLogo = (ImageView) view.findViewById(R.id.logo);
    txt_contactUsText = (TextView) view.findViewById(R.id.contactUsText);
    txt_phone = (TextView) view.findViewById(R.id.phone);
    txt_email = (TextView) view.findViewById(R.id.email);

    // Any failure while styling or filling the views is logged and swallowed, so the screen still
    // appears with whatever was set before the failure.
    try {
      initializetext();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return view;
  }

  private void initializetext() throws Exception {
    Typeface typeFace = Constants.getARIALNTypeface(getActivity());
    txt_heading.setTypeface(typeFace);
    txt_aboutUsText.setTypeface(typeFace);
    txt_contactUsText.setTypeface(typeFace);
    txt_phone.setTypeface(typeFace);
    txt_email.setTypeface(typeFace);

    BrandImpl brand = TransaxApp.getmBrand();

    String title = brand.getAboutUsTitle();
    String aboutUsText = brand.getAboutUsText();
    String contactUsText = brand.getContactUsText();

    txt_heading.setTextColor(brand.getTextColor());
    txt_aboutUsText.setTextColor(brand.getTextColor());
    txt_contactUsText.setTextColor(brand.getTextColor());
    txt_heading.setText(title);
    // The about and contact strings are parsed as HTML, so markup in the brand texts renders as
    // formatting instead of showing as tags.
    txt_aboutUsText.setText(Html.fromHtml(aboutUsText));
    txt_contactUsText.setText(Html.fromHtml(contactUsText));

    imgLogo.setImageBitmap(brand.getAppLogo());

    txt_phone.setLinkTextColor(brand.getLinkColor());
    txt_email.setLinkTextColor(brand.getLinkColor());

    // TextUtils.isEmpty treats both null and the empty string as missing, so in either case the
    // row keeps the visibility the layout gives it.
    if (!TextUtils.isEmpty(brand.getMobilePhone())) {
      txt_phone.setVisibility(View.VISIBLE);
      txt_phone.setText(brand.getMobilePhone());
    }
    if (!TextUtils.isEmpty(brand.getMobileEmail())) {
      txt_email.setVisibility(View.VISIBLE);
      txt_email.setText(brand.getMobileEmail());
    }
  }
}
