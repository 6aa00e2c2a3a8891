/*
 * Maps three-letter ISO country codes to country names in Simplified Chinese. The table is built
 * once from the JDK's locale data, inside a lazily created singleton.
 */
package com.ralvivan.iot.support.idcard;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 外国人永久居留证上的国籍代码（ISO 3166-1 三字母代码，如 "usa"）到国家中文名称的对照。
 */
public class EthnicCodeLookup {

    private static EthnicCodeLookup instance;

    /** 三字母代码（大写）到中文名称 */
    private final Map<String, String> names = new HashMap<>();

    /** 唯一实例 */
    public static synchronized EthnicCodeLookup getInstance() {
        // Synchronized, so concurrent first calls still build the table only once.
        if (instance == null) {
            instance = new EthnicCodeLookup();
        }
        return instance;
    }

    private EthnicCodeLookup() {
        for (String country : Locale.getISOCountries()) {
            Locale locale = new Locale("", country);
            // The two-letter code US becomes the key USA, with its name in Simplified Chinese as
            // the value.
            names.put(locale.getISO3Country(), locale.getDisplayCountry(Locale.SIMPLIFIED_CHINESE));
        }
    }

    /**
     * @param code 国籍代码，大小写均可
     * @return 国家中文名称；未知代码为空字符串
     */
    public String lookup(String code) {
        // Trimming and upper-casing let " usa " match USA; a null code throws
        // NullPointerException.
        String name = names.get(code.trim().toUpperCase(Locale.ENGLISH));
        return name == null ? "" : name;
    }
}
