/*
 * Holds one lazily created CookieManager that accepts every cookie and is installed as the
 * process-wide default CookieHandler, so java.net connections and MainActivity share its cookie
 * store.
 */
package info.tbz.webapp;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class CookieHelper
{
	private static CookieHelper instance = null;
	private CookieManager cookieManager;

	public static CookieHelper getInstance()
	{
		if (CookieHelper.instance == null)
		{
			CookieHelper.instance = new CookieHelper();
		}
		return CookieHelper.instance;
	}

	CookieHelper()
	{
		super();
		// A null store makes CookieManager fall back to its built-in in-memory store.
		cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
	}

	public CookieManager getCookieManager()
	{
		return cookieManager;
	}
}
