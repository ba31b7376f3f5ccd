/*
 * Keeps member beans in a concurrent map keyed by user name, read and written without further
 * locking.
 */
package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signed-in members, by user name, in memory.
 */
public class MemberStore {
    private final Map<String, MemberBean> members = new ConcurrentHashMap<String, MemberBean>();

    public MemberBean getMember(String username) {
        // Returns null for a null name, because ConcurrentHashMap throws on a null key.
        return username == null ? null : members.get(username);
    }

    public void putMember(String username, MemberBean member) {
        members.put(username, member);
    }
}
