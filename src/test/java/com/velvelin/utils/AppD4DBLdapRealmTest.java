/*
 * Starts an in-memory LDAP directory on a loopback port with two users and one group, then builds
 * the realm as the container would and checks who authenticates and which roles each gets. The
 * directory lives in a static field, started once before the class's tests and shut down after
 * them. secretHome() runs before anything is encrypted with CipherUtil, since the realm's
 * passwords are given in encrypted form.
 */
package com.velvelin.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Principal;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.realm.GenericPrincipal;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.velvelin.TestRepository;

class AppD4DBLdapRealmTest {

    static InMemoryDirectoryServer ldap;

    @BeforeAll
    static void directory() throws Exception {
        TestRepository.secretHome();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // These are the credentials the realm binds with as its connection name and password.
        config.addAdditionalBindCredentials("cn=admin", "adminpw");
        // Port 0 lets the system choose a free port, read back with getListenPort when the realm
        // is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        // Each password is the user name plus -pw, which the authenticate calls below use.
        for (String user : new String[]{"alice", "bob"})
            ldap.add("dn: uid=" + user + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + user,
                    "cn: " + user, "sn: " + user, "userPassword: " + user + "-pw");
        // Only alice is a member, so the role search grants appd4db-admin to her and not to bob.
        ldap.add("dn: cn=appd4db-admin,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: appd4db-admin",
                "member: uid=alice,ou=people,dc=example,dc=com");
        ldap.startListening();
    }

    @AfterAll
    static void stop() {
        // true also closes connections still open.
        ldap.shutDown(true);
    }

    // Configured as server.xml does, then started as Tomcat starts it, with its engine.
    static AppD4DBLdapRealm realm(String masterPassword) throws Exception {
        AppD4DBLdapRealm realm = new AppD4DBLdapRealm();
        realm.setConnectionURL("ldap://127.0.0.1:" + ldap.getListenPort());
        realm.setConnectionName("cn=admin");
        // Passed encrypted, as encryptString returns it, the same way as the master password.
        realm.setConnectionPassword(CipherUtil.getInstance().encryptString("adminpw"));
        // {0} is replaced by the login name to form the user's DN.
        realm.setUserPattern("uid={0},ou=people,dc=example,dc=com");
        realm.setRoleBase("ou=groups,dc=example,dc=com");
        realm.setRoleName("cn");
        // {0} is the user's DN, matched against the groups' member attribute; the group's cn
        // becomes the role.
        realm.setRoleSearch("(member={0})");
        realm.setMasterPassword(masterPassword);
        // An engine is set as container before start, as the realm sits under one in server.xml.
        realm.setContainer(new StandardEngine());
        realm.start();
        return realm;
    }

    @Test
    void masterAndLdapUsers() throws Exception {
        AppD4DBLdapRealm realm = realm(CipherUtil.getInstance().encryptString("master-pw"));

        // The master user has no directory entry, yet authenticates with the master password and
        // gets appd4db-admin.
        Principal master = realm.authenticate("master", "master-pw");
        assertNotNull(master);
        assertTrue(((GenericPrincipal) master).hasRole("appd4db-admin"));
        assertNull(realm.authenticate("master", "wrong"));

        Principal alice = realm.authenticate("alice", "alice-pw");
        assertNotNull(alice);
        assertTrue(((GenericPrincipal) alice).hasRole("appd4db-admin"));
        Principal bob = realm.authenticate("bob", "bob-pw");
        assertNotNull(bob);
        assertFalse(((GenericPrincipal) bob).hasRole("appd4db-admin"));
        assertNull(realm.authenticate("alice", "wrong"));
        realm.stop();
    }

    @Test
    void missingMasterPasswordStopsTheStart() {
        // A null master password makes building the realm fail with LifecycleException, so it
        // never comes up.
        assertThrows(LifecycleException.class, () -> realm(null));
    }
}
