/*
 * Supplies fixed branding texts, feature switches and drawable ids that screens ask for to decide
 * what to show and how it looks. A single instance is built when the class loads and handed out by
 * getInstance, so every caller gets the same answers. Image getters resolve a resource name
 * through ImageHelper on each call rather than caching the id, and several getters return null or
 * an empty string where no value is set.
 */
package com.solrodor.services;

import com.solrodor.helpers.ImageHelper;
import com.solrodor.services.user.UserAttribute;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ThemeService {
    /**
     * Built eagerly at class load, so getInstance never has to create it and always returns this
     * same object.
     */
    private static ThemeService ourInstance = new ThemeService();

    public static synchronized ThemeService getInstance() {
        return ourInstance;
    }

    private ThemeService() {
    }

    public String getActivationText() {
        return "Thank you for registering. Please enter in the Walking Challenge activation code provided by your Challenge administrator and then select the 'Activate' button. If you have any questions, please email us at info@company.example";
    }

    public String getStepBoosterText() {
        return "Scan the QR codes at designated locations.";
    }

    public boolean showBrandingFooter() {
        return true;
    }

    public boolean showStepBooster() {
        return true;
    }

    public boolean showHotelSteps() {
        return false;
    }

    public boolean showCustomMenuEntries() {
        return false;
    }

    public boolean showLeaderBoard() {
        return true;
    }

    public boolean showBrandingLogoOnDashboard() {
        return true;
    }

    public boolean showGiveAwayEntries() {
        return false;
    }

    /**
     * The id is looked up by name each time, so the result is whatever ImageHelper.getResId finds
     * for that name at call time.
     */
    public int getBrandingLogo() {
        return ImageHelper.getResId("scce_brand");
    }

    public int getBrandingFooter() {
        return ImageHelper.getResId("scce_footer");
    }

    public int getBraceletImage() {
        return ImageHelper.getResId("red_bracelet");
    }

    public int getBoosterButtonImage() {
        return ImageHelper.getResId("scce_step_booster");
    }

    public String getBraceletTitle() {
        return "ACME";
    }

    public boolean showAllSetScreen() {
        return false;
    }

    public boolean showPersonalEmailRequest() {
        return false;
    }

    public String getAllSetParagraph1() {
        return "You're all set. Next step is to pair your tracker";
    }

    public String getAllSetParagraph2() {
        // Only the first all-set paragraph has text; the second and third are empty strings rather
        // than null.
        return "";
    }

    public String getAllSetParagraph3() {
        return "";
    }

    //Override to display a fully customizable clickable logo image
    public String getBrandingFooterUrl() {
        // Returns null by default, meaning no footer link is set.
        return null;
    }
    //Override to display a fully customizable clickable logo image
    public String getBrandingFooterUrlTitle() {
        // Null by default, like the footer link it titles.
        return null;
    }

    public Set<UserAttribute> getHiddenUserAttributes() {
        // A new set is built on every call, so a caller may change the one it gets without
        // affecting later calls; it holds four attributes.
        return new HashSet<UserAttribute>(
                Arrays.asList(UserAttribute.GROUP,
                UserAttribute.JOB_TITLE,
                UserAttribute.COMPANY_NAME,
                UserAttribute.COUNTRY));
    }

    //Override to display your own faq
    public String getFaqPath() {
        return "walkfaq";
    }

    //Override to display your own about us message
    public String getFeedbackPath() {
        return "walkfeedback";
    }

    //Override to display your own welcome html
    public String getWelcomeEvent() {
        // Null by default, meaning no welcome content is set.
        return null;
    }
}
