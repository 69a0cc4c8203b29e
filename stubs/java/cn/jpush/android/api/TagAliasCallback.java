package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the unserved JPush SDK: only the members this app calls. Outcome of setting an
 * alias or tags; responseCode 0 means they were set.
 */
public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
