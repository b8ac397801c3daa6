/*
 * Holds an app's branding settings (texts, contact details, colors, a site address and images) and
 * builds them from an XML response. parseResponse walks the XML with a pull parser and hands each
 * closed element's text to filterTagValue. filterTagValue stores plain values through the setters
 * and, for only the image set matching the screen density, stores base64 strings. loadIcons must
 * run afterwards to turn those strings into Bitmaps; until then every image getter returns null.
 * Colors are kept as raw strings and parsed to ints on each read with a default fallback, and the
 * page URLs are built from the base URL, which is normalized on each call.
 */
package com.alraro.core.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alraro.core.utils.UrlUtils;

import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Plain text fields keep exactly what the response held, so an empty element leaves an empty
 * string and an absent element leaves null.
 */
public class BrandImpl implements Serializable {
    private String aboutUsTitle;
    private String aboutUsText;
    private String contactUsTitle;
    private String contactUsText;
    /**
     * Color strings may arrive without a leading "#"; they become ints only when read through
     * filterColor.
     */
    private String textColor;
    private String hLinkColor;
    private String appBackgroundColor;
    private String dashBoardBgColor;
    private String mobileEmail;
    private String mobilePhone;
    private boolean isShowCheckScanTabMenu;
    private String depositCheckUrl;
    /**
     * parseResponse never fills this; only setLastModifyTimeStamp stores it.
     */
    private String lastModifyTimeStamp;
    /**
     * Raw value of the URL tag; getBaseUrl normalizes it on every read instead of at parse time.
     */
    private String url;

    /**
     * Decoded images, null until loadIcons or the matching setter stores one.
     */
    private Bitmap appLogo;
    private Bitmap splashScreen;

    /**
     * Fallbacks for filterColor when a stored color is empty or cannot be parsed; the link color
     * shares the text-color default.
     */
    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#ffffff");
    private static final int DEFAULT_BG_COLOR = Color.parseColor("#464646");

    /**
     * Base64 image text for the resolution chosen during parsing; an empty element stores "",
     * which decode later turns into a null Bitmap.
     */
    private String splashScreen64;
    private String appLogo64;
    private String tabLoginIcon64;
    private String tabLoginIconActive64;
    private String tabCheckScanIcon64;
    private String tabCheckScanIconActive64;
    private String tabAboutUsIcon64;
    private String tabAboutUsIconActive64;
    private String tabContactUsIcon64;
    private String tabContactUsIconActive64;
    private String tabSettingIcon64;
    private String tabSettingIconActive64;

    /**
     * One inactive and one active bitmap per TabName, reached through setTabIcon and getTabIcon.
     */
    private Bitmap tabLoginIcon;
    private Bitmap tabLoginIconActive;
    private Bitmap tabCheckScanIcon;
    private Bitmap tabCheckScanIconActive;
    private Bitmap tabAboutUsIcon;
    private Bitmap tabAboutUsIconActive;
    private Bitmap tabContactUsIcon;
    private Bitmap tabContactUsIconActive;
    private Bitmap tabSettingIcon;
    private Bitmap tabSettingIconActive;

    /**
     * Reads the value from the FooterBackgroundColor tag and falls back to the background default.
     */
    public int getDashBoardBgColor() {
        return filterColor(dashBoardBgColor, DEFAULT_BG_COLOR);
    }

    public void setDashBoardBgColor(String dashBoardBgColor) {
        this.dashBoardBgColor = dashBoardBgColor;
    }

    /*
    Text color int
     */
    public int getTextColor() {
        return filterColor(textColor, DEFAULT_TEXT_COLOR);
    }

    /*
   Text color string
    */
    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /*
   Link color int
    */
    public int getLinkColor() {
        // With no LinkColor in the response, links get the default text color, not whatever
        // TextColor was set to.
        return filterColor(hLinkColor, DEFAULT_TEXT_COLOR);
    }

    /*
    Link color string
     */
    public void sethLinkColor(String hLinkColor) {
        this.hLinkColor = hLinkColor;
    }


    public String getAboutUsTitle() {
        return aboutUsTitle;
    }

    public String getSplashScreen64() {
        return splashScreen64;
    }

    public void setSplashScreen64(String splashScreen64) {
        this.splashScreen64 = splashScreen64;
    }

    public String getAppLogo64() {
        return appLogo64;
    }

    public void setAppLogo64(String appLogo64) {
        this.appLogo64 = appLogo64;
    }



    /**
     * Home is stored in the login fields. Setting one state leaves the other state's field as it
     * was, and a null tabName throws NullPointerException at the switch.
     */
    public void setTabIconBase64(TabName tabName, String iconBase64, boolean isActive) {
        if (isActive) {
            switch (tabName) {
                case Home:
                    this.tabLoginIconActive64 = iconBase64;
                    break;
                case AboutUs:
                    this.tabAboutUsIconActive64 = iconBase64;
                    break;
                case ContactUs:
                    this.tabContactUsIconActive64 = iconBase64;
                    break;
                case Setting:
                    this.tabSettingIconActive64 = iconBase64;
                    break;
                case CheckScan:
                    this.tabCheckScanIconActive64 = iconBase64;
                    break;
                default:
                    break;
            }
        } else {
            switch (tabName) {
                case Home:
                    this.tabLoginIcon64 = iconBase64;
                    break;
                case AboutUs:
                    this.tabAboutUsIcon64 = iconBase64;
                    break;
                case ContactUs:
                    this.tabContactUsIcon64 = iconBase64;
                    break;
                case Setting:
                    this.tabSettingIcon64 = iconBase64;
                    break;
                case CheckScan:
                    this.tabCheckScanIcon64 = iconBase64;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mirror of setTabIconBase64: it returns null for a field never set, and the final return is
     * reached only through a default branch.
     */
    public String getTabIconBase64(TabName tabName, boolean isActive) {
        if (isActive) {
            switch (tabName) {
                case Home:
                    return this.tabLoginIconActive64;
                case AboutUs:
                    return this.tabAboutUsIconActive64;
                case ContactUs:
                    return this.tabContactUsIconActive64;
                case Setting:
                    return this.tabSettingIconActive64;
                case CheckScan:
                    return this.tabCheckScanIconActive64;
                default:
                    break;
            }
        } else {
            switch (tabName) {
                case Home:
                    return this.tabLoginIcon64;
                case AboutUs:
                    return this.tabAboutUsIcon64;
                case ContactUs:
                    return this.tabContactUsIcon64;
                case Setting:
                    return this.tabSettingIcon64;
                case CheckScan:
                    return this.tabCheckScanIcon64;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Same field mapping as setTabIconBase64, but for decoded bitmaps; loadIcons calls this once
     * per tab and state.
     */
    public void setTabIcon(TabName tabName, Bitmap icon, boolean isActive) {
        if (isActive) {
            switch (tabName) {
                case Home:
                    this.tabLoginIconActive = icon;
                    break;
                case AboutUs:
                    this.tabAboutUsIconActive = icon;
                    break;
                case ContactUs:
                    this.tabContactUsIconActive = icon;
                    break;
                case Setting:
                    this.tabSettingIconActive = icon;
                    break;
                case CheckScan:
                    this.tabCheckScanIconActive = icon;
                    break;
                default:
                    break;
            }
        } else {
            switch (tabName) {
                case Home:
                    this.tabLoginIcon = icon;
                    break;
                case AboutUs:
                    this.tabAboutUsIcon = icon;
                    break;
                case ContactUs:
                    this.tabContactUsIcon = icon;
                    break;
                case Setting:
                    this.tabSettingIcon = icon;
                    break;
                case CheckScan:
                    this.tabCheckScanIcon = icon;
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Returns null until loadIcons has decoded the icon or setTabIcon stored one.
     */
    public Bitmap getTabIcon(TabName tabName, boolean isActive) {
        if (isActive) {
            switch (tabName) {
                case Home:
                    return this.tabLoginIconActive;
                case AboutUs:
                    return this.tabAboutUsIconActive;
                case ContactUs:
                    return this.tabContactUsIconActive;
                case Setting:
                    return this.tabSettingIconActive;
                case CheckScan:
                    return this.tabCheckScanIconActive;
                default:
                    break;
            }
        } else {
            switch (tabName) {
                case Home:
                    return this.tabLoginIcon;
                case AboutUs:
                    return this.tabAboutUsIcon;
                case ContactUs:
                    return this.tabContactUsIcon;
                case Setting:
                    return this.tabSettingIcon;
                case CheckScan:
                    return this.tabCheckScanIcon;
                default:
                    break;
            }
        }

        return null;
    }

    public String getBaseUrl() {

        Log.d("URL****m", ">" + url);
        String baseUrl = url;
        if (baseUrl != null) {
            if (!baseUrl.startsWith("http"))
                baseUrl = "http://" + baseUrl;

            // The trailing slash lets the page URL getters below append relative paths directly.
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }

            baseUrl = UrlUtils.convertToHttpsProtocol(baseUrl);
        }

        return baseUrl;
    }

    /**
     * Each page getter rebuilds the base URL on every call, so a later setUrl affects all of them.
     */
    public String getDashboardUrl() {
        return getBaseUrl() + "Dashboard.aspx";
    }

    public String getLoginUrl() {
        return getBaseUrl() + "Login.aspx";
    }

    /**
     * Ends at "payload=" so the caller appends the payload; nothing here encodes that value.
     */
    public String getPayloadUrl() {
        return getBaseUrl() + "mobile/mobileswipe.aspx?payload=";
    }


    /*
      Getter & Setters
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setAboutUsTitle(String aboutUsTitle) {
        this.aboutUsTitle = aboutUsTitle;
    }

    public String getAboutUsText() {
        return aboutUsText;
    }

    public void setAboutUsText(String aboutUsText) {
        this.aboutUsText = aboutUsText;
    }

    public String getContactUsTitle() {
        return contactUsTitle;
    }

    public void setContactUsTitle(String contactUsTitle) {
        this.contactUsTitle = contactUsTitle;
    }

    public String getContactUsText() {
        return contactUsText;
    }

    public void setContactUsText(String contactUsText) {
        this.contactUsText = contactUsText;
    }

    public String getMobileEmail() {
        return mobileEmail;
    }

    public void setMobileEmail(String mobileEmail) {
        this.mobileEmail = mobileEmail;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public boolean getIsShowCheckScanTabMenu() {
        return isShowCheckScanTabMenu;
    }

    public void setIsShowCheckScanTabMenu(boolean isShowCheckScanTabMenu) {
        this.isShowCheckScanTabMenu = isShowCheckScanTabMenu;
    }

    public String getDepositCheckUrl() {
        return depositCheckUrl;
    }

    public void setDepositCheckUrl(String depositCheckUrl) {
        this.depositCheckUrl = depositCheckUrl;
    }

    public int getAppBackgroundColor() {
        return filterColor(appBackgroundColor, DEFAULT_BG_COLOR);
    }

    /**
     * Empty or null input returns the default. Otherwise a "#" is ensured and Color.parseColor
     * decides: "ff8800" becomes "#ff8800" and parses, while "zz" becomes "#zz" and falls back.
     */
    private int filterColor(String color, int defaultColor) {
        try {
            if (TextUtils.isEmpty(color)) {
                return defaultColor;
            }
            // A color name such as "red" also gets the prefix, becoming "#red", which
            // Color.parseColor rejects, so the default is returned.
            if (!color.startsWith("#"))
                color = "#" + color;

            return Color.parseColor(color);
        } catch (Exception ex) {
            // Color.parseColor reports a bad value with IllegalArgumentException; it is printed
            // and swallowed, so a color getter never throws for bad response data.
            ex.printStackTrace();

            return defaultColor;
        }
    }

    public void setAppBackgroundColor(String appBackgroundColor) {
        this.appBackgroundColor = appBackgroundColor;
    }

    public String getLastModifyTimeStamp() {
        return lastModifyTimeStamp;
    }

    public void setLastModifyTimeStamp(String lastModifyTimeStamp) {
        this.lastModifyTimeStamp = lastModifyTimeStamp;
    }

    public Bitmap getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(Bitmap appLogo) {
        this.appLogo = appLogo;
    }

    public Bitmap getSplashScreen() {
        return splashScreen;
    }

    public void setSplashScreen(Bitmap splashScreen) {
        this.splashScreen = splashScreen;
    }

    /**
     * Null or empty input returns null, and malformed XML makes the pull parser throw out of this
     * method. Screen density is read once, so a whole parse uses either the Hr_ or the Lr_ images.
     * Only base64 text is stored, and loadIcons must be called to get Bitmaps.
     */
    public static BrandImpl parseResponse(String resp, Context context) throws Exception {

        if (TextUtils.isEmpty(resp)) {
            return null;
        }

        // Bare ampersands are escaped before parsing so that they do not stop the XML parser; those
        // that already start an entity reference, such as &amp; or &#38;, are kept.
        String s = resp.replaceAll("&(?!#?\\w+;)", "&#038;");
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        // The pull parser resolves character references in text, so an ampersand escaped above
        // reaches the fields as a plain "&".
        parser.setInput(new StringReader(s));

        BrandImpl brand = new BrandImpl();
        // Holds the text of the current element; reset at each start tag, so an empty element
        // gives an empty value.
        String mValue = "";

        int eventType = parser.getEventType();
        boolean isHighReso = isHighResolution(context);


        // Only end tags act: each one passes the latest text to filterTagValue. getName is null
        // for text events, but those never reach filterTagValue, whose switch on a String would
        // throw for null.
        while (eventType != XmlPullParser.END_DOCUMENT) {

            String sTag = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    mValue = "";
                    break;
                case XmlPullParser.TEXT:
                    // A container element's end tag may see the whitespace between its children as
                    // mValue; such tag names match no case in filterTagValue and are ignored.
                    mValue = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    filterTagValue(sTag, mValue, brand, isHighReso);
                    break;

                default:
                    break;
            }
            eventType = parser.next();
        }

        Log.d("URL****", "> " + brand.getBaseUrl());

        return brand;
    }

    /**
     * Handles one closed element in two passes. The first switch stores plain values. The second
     * maps an image tag for the chosen resolution to an index from 0 to 9, and the switch after it
     * calls the matching base64 setter. A tag matched by neither leaves iVal at -1 and changes
     * nothing, and a repeated tag overwrites the earlier value.
     */
    private static void filterTagValue(String sTag, String mValue, BrandImpl brand, boolean isHightReso) {

        switch (sTag) {
            case "AboutUsTitle":
                brand.setAboutUsTitle(mValue);
                break;
            case "AboutUs":
                brand.setAboutUsText(mValue);
                break;
            case "ContactUsTitle":
                brand.setContactUsTitle(mValue);
                break;
            case "ContactUs":
                brand.setContactUsText(mValue);
                break;
            case "BackgroundColor":
                brand.setAppBackgroundColor(mValue);
                break;
            case "FooterBackgroundColor":
                brand.setDashBoardBgColor(mValue);
                break;
            case "TextColor":
                brand.setTextColor(mValue);
                break;
            case "LinkColor":
                brand.sethLinkColor(mValue);
                break;
            case "URL":
                brand.setUrl(mValue);
                break;
            case "MobileEmail":
                brand.setMobileEmail(mValue);
                break;
            case "MobilePhone":
                brand.setMobilePhone(mValue);
                break;
            case "IsShowCheckScanTabMenu":
                // Boolean.parseBoolean gives true only for "true" in any letter case; "1", "yes"
                // or an empty element all give false.
                brand.setIsShowCheckScanTabMenu(Boolean.parseBoolean(mValue));
                break;
            case "DepositCheckUrl":
                brand.setDepositCheckUrl(mValue);
                break;
        }


        int iVal = -1;

        // Only the prefix for the chosen resolution is matched, so on a high-density screen
        // Lr_Logo leaves iVal at -1 and its data is dropped.
        if (isHightReso) {
            switch (sTag) {
                case "Hr_Logo":
                    iVal = 0;
                    break;

                case "Hr_SettingsIcon":
                    iVal = 1;
                    break;

                case "Hr_ContactUsIcon":
                    iVal = 2;
                    break;

                case "Hr_AboutUsIcon":
                    iVal = 3;
                    break;

                case "Hr_LoginIcon":
                    iVal = 4;
                    break;

                case "Hr_Active_SettingsIcon":
                    iVal = 5;
                    break;

                case "Hr_Active_ContactUsIcon":
                    iVal = 6;
                    break;

                case "Hr_Active_AboutUsIcon":
                    iVal = 7;
                    break;

                case "Hr_Active_LoginIcon":
                    iVal = 8;
                    break;

                case "Hr_Splash":
                    iVal = 9;
                    break;

            }
        } else {
            switch (sTag) {
                case "Lr_Logo":
                    iVal = 0;
                    break;

                case "Lr_SettingsIcon":
                    iVal = 1;
                    break;

                case "Lr_ContactUsIcon":
                    iVal = 2;
                    break;

                case "Lr_AboutUsIcon":
                    iVal = 3;
                    break;

                case "Lr_LoginIcon":
                    iVal = 4;
                    break;

                case "Lr_Active_SettingsIcon":
                    iVal = 5;
                    break;

                case "Lr_Active_ContactUsIcon":
                    iVal = 6;
                    break;

                case "Lr_Active_AboutUsIcon":
                    iVal = 7;
                    break;

                case "Lr_Active_LoginIcon":
                    iVal = 8;
                    break;


                case "Lr_Splash":
                    iVal = 9;
                    break;

            }
        }

        // No tag maps to a CheckScan icon, so the parser leaves both CheckScan base64 fields null,
        // and loadIcons then sets null CheckScan bitmaps.
        switch (iVal) {
            case 0:
                brand.setAppLogo64(mValue);
                break;
            case 1:
                brand.setTabIconBase64(TabName.Setting, mValue, false);
                break;
            case 2:
                brand.setTabIconBase64(TabName.ContactUs, mValue, false);
                break;
            case 3:
                brand.setTabIconBase64(TabName.AboutUs, mValue, false);
                break;
            case 4:
                brand.setTabIconBase64(TabName.Home, mValue, false);
                break;
            case 5:
                brand.setTabIconBase64(TabName.Setting, mValue, true);
                break;
            case 6:
                brand.setTabIconBase64(TabName.ContactUs, mValue, true);
                break;
            case 7:
                brand.setTabIconBase64(TabName.AboutUs, mValue, true);
                break;
            case 8:
                brand.setTabIconBase64(TabName.Home, mValue, true);
                break;
            case 9:
                brand.setSplashScreen64(mValue);
                break;

        }
    }

    /**
     * Load icons from Base64
     *
     * @throws Exception
     */
    public void loadIcons() throws Exception {
        // Each image is decoded from its base64 field and replaces the current bitmap, so an empty
        // or missing string resets it to null. Run this after parseResponse or the base64 setters;
        // calling it again decodes everything anew.
        this.setSplashScreen(decode(getSplashScreen64()));
        this.setAppLogo(decode(getAppLogo64()));

        boolean isActive = true;
        this.setTabIcon(TabName.Home, decode(getTabIconBase64(TabName.Home, isActive)), isActive);
        this.setTabIcon(TabName.AboutUs, decode(getTabIconBase64(TabName.AboutUs, isActive)), isActive);
        this.setTabIcon(TabName.ContactUs, decode(getTabIconBase64(TabName.ContactUs, isActive)), isActive);
        this.setTabIcon(TabName.Setting, decode(getTabIconBase64(TabName.Setting, isActive)), isActive);
        this.setTabIcon(TabName.CheckScan, decode(getTabIconBase64(TabName.CheckScan, isActive)), isActive);

        isActive = false;
        this.setTabIcon(TabName.Home, decode(getTabIconBase64(TabName.Home, isActive)), isActive);
        this.setTabIcon(TabName.AboutUs, decode(getTabIconBase64(TabName.AboutUs, isActive)), isActive);
        this.setTabIcon(TabName.ContactUs, decode(getTabIconBase64(TabName.ContactUs, isActive)), isActive);
        this.setTabIcon(TabName.Setting, decode(getTabIconBase64(TabName.Setting, isActive)), isActive);
        this.setTabIcon(TabName.CheckScan, decode(getTabIconBase64(TabName.CheckScan, isActive)), isActive);
    }

    /**
     * Decode from base64
     *
     * @param base64 encoded image, may be empty
     * @return decoded bitmap, or null when the input is empty
     * @throws Exception
     */
    private Bitmap decode(String base64) throws Exception {
        if (TextUtils.isEmpty(base64)) {
            return null;
        } else {
            // Invalid base64 makes Base64.decode throw IllegalArgumentException, which escapes
            // through loadIcons. Bytes that are not an image make decodeByteArray return null
            // instead.
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return decodedByte;
        }
    }

    private static boolean isHighResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // DENSITY_XHIGH is 320 dpi, so screens at 320 dpi or denser take the Hr_ images and less
        // dense screens take the Lr_ images.
        return dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    /**
     * Needs a live Activity and the UI thread. The OK button's listener is empty because an
     * AlertDialog dismisses itself when one of its buttons is pressed.
     */
    public static void showNetworkAlert(final Activity activity) {

        AlertDialog alertDialog = new AlertDialog.Builder(
                activity).create();

        // Setting Dialog Message
        alertDialog.setMessage("Network not available. Please check your internet connection!");

        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }


}
