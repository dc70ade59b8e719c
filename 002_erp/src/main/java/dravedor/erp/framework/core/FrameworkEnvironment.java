/*
 * Serves framework settings read from the configuration of the DravedorEnvironment instance in
 * ObjectContainer. Each value is read on first use, cached in a static field and given a fallback
 * when unset. Later calls return the cached value, so configuration changes after the first read
 * are not seen. The synchronized getters read configuration once. The unsynchronized ones may read
 * it more than once when first called concurrently, but they store the same result.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class FrameworkEnvironment {

    private static Logger log = Logger.getLogger(FrameworkEnvironment.class);

    private static File _DravedorDir = null;

    private static File _BaseDir = null;

    private static Boolean _IsDebug = null;

    private static UserSessionStoreType userSessionStoreType = null;

    /**
     * 当jsondata的数据元素超过预定义的大小时，将数据压缩后传输
     */
    private static Integer jsoncompressLength = null;

    /**
     * 查询通配符
     */
    private static String queryWildcardCharacter;

    /**
     * 查询单个通配符
     */
    private static String querySingleWildcardCharacter;


    /**
     * 默认解决方案名称
     */
    private static String objectsSolutionName;


    /**
     * 获得<code>int</code>类型的jsoncompressLength。
     */
    public static int getJsoncompressLength() {
        // A missing property gives 102400. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException, and because nothing is cached in that case the next call reads
        // the configuration again.
        if (jsoncompressLength == null) {
            String propertyValue = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.web.jsoncompress_length");
            if (propertyValue == null) {
                jsoncompressLength = 102400;
            } else {
                jsoncompressLength = Integer.valueOf(propertyValue);

            }
        }
        return jsoncompressLength;
    }

    /**
     * 查询通配符
     */
    public static String getQueryWildcardCharacter() {
        // A blank or missing value gives "*". Otherwise the value is trimmed, so " % " is cached
        // as "%".
        if (queryWildcardCharacter == null) {
            String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.query.wildcard_character");
            if (StringUtils.isNotBlank(value)) {
                queryWildcardCharacter = value.trim();
            } else {
                queryWildcardCharacter = "*";
            }
        }
        return queryWildcardCharacter;
    }


    /**
     * 查询单个通配符
     */
    public static String getQuerySingleWildcardCharacter() {
        // Works the same way as the multi-character wildcard, with the same "*" fallback when the
        // setting is blank or missing.
        if (querySingleWildcardCharacter == null) {
            String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.query.single_wildcard_character");
            if (StringUtils.isNotBlank(value)) {
                querySingleWildcardCharacter = value.trim();
            } else {
                querySingleWildcardCharacter = "*";
            }
        }
        return querySingleWildcardCharacter;
    }

    /**
     * Not cached: every call asks DravedorEnvironment again.
     */
    public static synchronized File getTmpDir() {
        return ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir();
    }

    public static synchronized File getDravedorDir() {
        if (_DravedorDir == null) {
            _DravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir();
        }
        return _DravedorDir;
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case. A missing property or any other text
     * caches false.
     */
    public static synchronized boolean isDebug() {
        if (_IsDebug == null) {
            _IsDebug = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class)
                    .getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.core.debug"));
        }
        return _IsDebug;
    }

    /**
     * A missing session section, a blank value or a name that is not an enum constant all fall
     * back to Memory. valueOf is case-sensitive, so "memory" logs a warning and yields Memory.
     */
    public static synchronized UserSessionStoreType getUserSessionStoreType() {
        if (userSessionStoreType == null) {
            ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class)
                    .getConfiguration()
                    .getSection("session-configuration");
            if (section == null) {
                userSessionStoreType = UserSessionStoreType.Memory;
                return userSessionStoreType;
            }
            String value = section.getProperty("dravedor.framework.security.session.store");
            if (StringUtils.isNotBlank(value)) {
                try {
                    userSessionStoreType = UserSessionStoreType.valueOf(value);
                } catch (Exception ex) {
                    log.warn(String.format("%s无效的属性值%s", "dravedor.framework.security.session.store", value), ex);
                    userSessionStoreType = UserSessionStoreType.Memory;
                }
            } else {
                userSessionStoreType = UserSessionStoreType.Memory;
            }
        }
        return userSessionStoreType;
    }

    /**
     * 获取默认解决方案名称
     */
    public static synchronized String getObjectsSolutionName() {
        // A null configuration value leaves the field null, so the configuration is re-read on
        // each call until it is set, and "dravedor.df.basedata" is returned meanwhile.
        if (objectsSolutionName == null) {
            objectsSolutionName = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.objects.solutionname");
        }
        if (objectsSolutionName == null)
            return "dravedor.df.basedata";
        else
            return objectsSolutionName;
    }

    private static String web_anonymous_UserId = null;
    public static String getWebAnonymousUserId() {
        // Blank rather than null is the cache test, so an empty configured value is replaced by
        // "admin" and cached.
        if (StringUtils.isBlank(web_anonymous_UserId)) {
            web_anonymous_UserId = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                    .getSection("general-configuration")
                    .getProperty("dravedor.framework.web.anonymous.userId");
            if (StringUtils.isBlank(web_anonymous_UserId)) {
                web_anonymous_UserId = "admin";
            }
        }
        return web_anonymous_UserId;
    }
}
