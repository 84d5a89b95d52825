package au.com.velrerex;

/**
 * Templates for String.format: %d takes IDs, %f takes coordinates and spans, and %s text is
 * inserted verbatim. DOMAIN takes the system property offers.domain when it is set.
 */
public class ServiceURL {
    public final static String DOMAIN = System.getProperty("offers.domain", "http://api.offers.example/v1/");
    public final static String BUY_NOW_URL = "http://www.offers.example/BuyATS.aspx"; 
    public final static String GET_ALL_CATEGORIES = DOMAIN + "offers/categories";
    public final static String GET_OFFERS_BY_CATEGORY_URL = DOMAIN + "offers/categories/%d/offers/search?%s";
    public final static String GET_OFFERS_BY_SEARCH_URL = DOMAIN + "offers/search?q=%s";
    public final static String GET_OFFERS_BY_LOCATION_URL = DOMAIN + "offers/search?lat=%f&lon=%f&latD=%f&lonD=%f";
    public final static String GET_CATEGORIES_SEARCH_URL = DOMAIN + "offers/categories/search?%s";
    public final static String GET_OFFER_DETAIL_URL = DOMAIN + "offers/findoffer/%d";
    public final static String GET_REGIONS_URL = DOMAIN + "regions";
    public final static String VIEW_OFFER_URL = "http://www.offers.example/offer/%d/%s";
}
