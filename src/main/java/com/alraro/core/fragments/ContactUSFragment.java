/*
 * Fills the contact page from the current brand: heading, HTML description, logo, and optional
 * phone and email lines, all using the brand's typeface, text colour and link colour.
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

public class ContactUSFragment extends Fragment{

	private TextView txt_desc;
	private TextView txt_heading;

	private TextView txt_phone;
	private TextView txt_email;
	
	private ImageView imgLogo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mView = inflater.inflate(R.layout.contact_us, container, false);
		txt_desc =(TextView)mView.findViewById(R.id.desc);
		txt_heading =(TextView)mView.findViewById(R.id.heading);
		
		txt_phone =(TextView)mView.findViewById(R.id.phone);
		txt_email =(TextView)mView.findViewById(R.id.email);
	
		imgLogo = (ImageView) mView.findViewById(R.id.logo); 
		
		// A failure while filling the page is printed, and the partly filled view is still
		// returned.
		try{
		initializetext();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return mView;
	}

	private void initializetext() throws Exception {
		Typeface face=Constants.getARIALNTypeface(getActivity());
		txt_heading.setTypeface(face);
		txt_desc.setTypeface(face);
		
		txt_email.setTypeface(face);
		txt_phone.setTypeface(face);
		
		BrandImpl brand = TransaxApp.getmBrand();
		
		String title = brand.getContactUsTitle();
		String desc = brand.getContactUsText();
		
		txt_heading.setTextColor(brand.getTextColor());
		txt_desc.setTextColor(brand.getTextColor());
		
		// Html.fromHtml lets the brand text carry markup, and its links use the link colour set
		// below.
		txt_desc.setText(Html.fromHtml(desc));
        txt_heading.setText(title);
        
        imgLogo.setImageBitmap(brand.getAppLogo());
       
        txt_desc.setLinkTextColor(brand.getLinkColor());
        txt_phone.setLinkTextColor(brand.getLinkColor());
        txt_email.setLinkTextColor(brand.getLinkColor());
        
        // The phone and email lines are made visible only when the brand supplies a non-empty
        // value. Otherwise they keep the visibility set in the layout.
        if(!TextUtils.isEmpty(brand.getMobilePhone())){
        	txt_phone.setVisibility(View.VISIBLE);
        	txt_phone.setText(brand.getMobilePhone());
        }
        
        if(!TextUtils.isEmpty(brand.getMobileEmail())){
        	txt_email.setVisibility(View.VISIBLE);
        	txt_email.setText(brand.getMobileEmail());
        }
	}
	
	
}
