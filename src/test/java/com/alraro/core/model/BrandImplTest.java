/*
 * Feeds small Brand documents to BrandImpl.parseResponse and checks what it reads: texts, colours
 * and their fallbacks, the login URL built from the site, and the contact and deposit fields. It
 * also checks images chosen by screen density, a bare ampersand, empty elements, and no brand for
 * an empty or null response. The images are tiny PNGs told apart by their width.
 */
package com.alraro.core.model;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BrandImplTest {

    private static final String HR_LR = "<Hr_Logo>H</Hr_Logo><Lr_Logo>L</Lr_Logo>";

    private static BrandImpl parse(String elements) throws Exception {
        return BrandImpl.parseResponse("<Brand>" + elements + "</Brand>", RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a PNG one pixel high and width pixels wide, Base64-encoded inside the given tag. The
     * width is what later asserts read back to tell which image was decoded.
     */
    private static String png(String tag, int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", out);
        return "<" + tag + ">" + Base64.getEncoder().encodeToString(out.toByteArray()) + "</" + tag + ">";
    }

    @Test
    public void takesTextsColoursSiteContactsDepositAndDecodesImages() throws Exception {
        String[] icons = {"LoginIcon", "AboutUsIcon", "ContactUsIcon", "SettingsIcon"};
        StringBuilder xml = new StringBuilder("<AboutUsTitle>A</AboutUsTitle><AboutUs>B</AboutUs>"
                + "<ContactUsTitle>C</ContactUsTitle><ContactUs>D</ContactUs><BackgroundColor>#010203</BackgroundColor>"
                + "<FooterBackgroundColor>#040506</FooterBackgroundColor><TextColor>#070809</TextColor>"
                + "<LinkColor>#0a0b0c</LinkColor><URL>bank.example</URL><MobileEmail>e@x</MobileEmail>"
                + "<MobilePhone>555</MobilePhone><IsShowCheckScanTabMenu>true</IsShowCheckScanTabMenu>"
                + "<DepositCheckUrl>https://d/c</DepositCheckUrl>" + png("Lr_Logo", 20) + png("Lr_Splash", 21));
        // Icon i gets width i + 1 when inactive and i + 11 when active. The check below therefore
        // relies on TabName listing Login, AboutUs, ContactUs and Settings in the same order as
        // icons.
        for (int i = 0; i < 4; i++) {
            xml.append(png("Lr_" + icons[i], i + 1)).append(png("Lr_Active_" + icons[i], i + 11));
        }
        BrandImpl brand = parse(xml.toString());
        brand.loadIcons();

        assertEquals("A B C D", brand.getAboutUsTitle() + " " + brand.getAboutUsText() + " "
                + brand.getContactUsTitle() + " " + brand.getContactUsText());
        // #010203 comes back with a full alpha byte added, as 0xff010203.
        assertEquals(0xff010203, brand.getAppBackgroundColor());
        assertEquals(0xff040506, brand.getDashBoardBgColor());
        assertEquals(0xff070809, brand.getTextColor());
        assertEquals(0xff0a0b0c, brand.getLinkColor());
        assertEquals("https://bank.example/Login.aspx", brand.getLoginUrl());
        assertEquals("e@x 555 true https://d/c", brand.getMobileEmail() + " " + brand.getMobilePhone() + " "
                + brand.getIsShowCheckScanTabMenu() + " " + brand.getDepositCheckUrl());
        assertEquals(20, brand.getAppLogo().getWidth());
        assertEquals(21, brand.getSplashScreen().getWidth());
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, brand.getTabIcon(TabName.values()[i], false).getWidth());
            assertEquals(i + 11, brand.getTabIcon(TabName.values()[i], true).getWidth());
        }
    }

    @Test
    public void colourFallbacksAndColourWithoutHash() throws Exception {
        BrandImpl brand = parse("<BackgroundColor>1e3a5f</BackgroundColor><TextColor>blue-ish</TextColor>");

        // A colour without # is still read: 1e3a5f gives 0xff1e3a5f. The missing footer colour
        // falls back to 0xff464646. The unreadable text colour and the missing link colour both
        // fall back to white.
        assertEquals(0xff1e3a5f, brand.getAppBackgroundColor());
        assertEquals(0xff464646, brand.getDashBoardBgColor());
        assertEquals(Color.WHITE, brand.getTextColor());
        assertEquals(Color.WHITE, brand.getLinkColor());
    }

    @Test
    public void takesLrImagesBelow320Dpi() throws Exception {
        // Robolectric's default density is mdpi, 160 dpi, so the Lr_ image is taken.
        assertEquals("L", parse(HR_LR).getAppLogo64());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void takesHrImagesAt320Dpi() throws Exception {
        assertEquals("H", parse(HR_LR).getAppLogo64());
    }

    @Test
    public void keepsAnAmpersandInAText() throws Exception {
        // A strict XML parser would reject this unescaped &, yet the text keeps it.
        assertEquals("Tom & Jerry", parse("<AboutUsTitle>Tom & Jerry</AboutUsTitle>").getAboutUsTitle());
    }

    @Test
    public void emptyElementGivesEmptyValue() throws Exception {
        assertEquals("", parse("<MobileEmail>e@x</MobileEmail><MobilePhone/>").getMobilePhone());
    }

    @Test
    public void emptyResponseGivesNoBrand() throws Exception {
        assertNull(BrandImpl.parseResponse("", RuntimeEnvironment.getApplication()));
        assertNull(BrandImpl.parseResponse(null, RuntimeEnvironment.getApplication()));
    }
}
