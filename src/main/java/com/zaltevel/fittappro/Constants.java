/*
 * Fixed OAuth 2 settings for the Fitbit web API: client credentials, the redirect URI,
 * authorization and token endpoints, API base URL, requested scopes and token lifetime, plus the
 * flavor name for the paid build.
 */
package com.zaltevel.fittappro;

public class Constants {

	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	public static final String CALLBACK_URL = "fittap://logincallback";
	public static final String AUTHORIZE_URL = "https://www.fitbit.com/oauth2/authorize";
    public static final String ACCESS_TOKEN_URL = "https://api.fitbit.com/oauth2/token";
    public static final String BASE_URL = "https://api.fitbit.com/";
    /**
     * Scopes are joined with percent-encoded spaces, so the string can be put straight into a URL
     * query without further encoding.
     */
    public static final String SCOPE = "activity%20heartrate%20nutrition%20sleep%20weight";
    public static final String EXPIRES_IN = "31536000";

    public static final String FLAVOR_PAID = "googlePaid";
    
}
