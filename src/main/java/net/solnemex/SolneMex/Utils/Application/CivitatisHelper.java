package net.solnemex.SolneMex.Utils.Application;

import java.util.HashMap;
import java.util.Map;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

public class CivitatisHelper {
    public static final String BASE_URL = "https://solnemex.civitatis.com/";

    public static void openCivitatisOnBrowser()
    {
        Map<String, String> mapCode = new HashMap<String, String>();

        mapCode.put("de", "en");
        mapCode.put("en", "en");
        mapCode.put("es", "es");
        mapCode.put("fr", "fr");
        mapCode.put("it", "it");
        mapCode.put("ru", "en");
        mapCode.put("zh", "en");

        Support.launchBrowserActivity(BASE_URL + mapCode.get(LocaleHelper.getLanguage(MainActivity.mainActivity)));
    }
}
