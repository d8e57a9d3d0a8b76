/*
 * Boots an embedded Tomcat whose ROOT webapp is assembled in a temporary catalina.home from the
 * shipped config files and compiled classes, then checks what the app does on deploy and shutdown.
 * The test repository URL replaces the default database URL in mysql.properties. The scheduler
 * class is loaded through the webapp's class loader, because the copy on the test class path is a
 * separate class; a fresh instance reports the running jobs, so their state is not per instance.
 */
package com.velvelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelin.TestRepository;

class StartupServletTest {

    @Test
    void deployAsRootMakesTheSecretSchedulesEveryJobAndStopsThemOnShutdown(@TempDir Path home) throws Exception {
        String url = TestRepository.create("issue13_deploy");
        try (Connection c = TestRepository.connect(url)) {
            // Gives the purge job a period and start time before the app starts.
            c.createStatement().execute("insert into purge_config (period, start) values ('DAY', '02:15:00')");
        }
        // CATALINA_HOME = CATALINA_BASE with conf/ and webapps/ROOT/shared/ from the shipped files
        Path root = Files.createDirectories(home.resolve("webapps/ROOT/shared"));
        Files.createDirectories(home.resolve("conf"));
        Files.copy(Path.of("conf/tomcatjsps.properties"), home.resolve("conf/tomcatjsps.properties"));
        // replace matches the exact shipped URL; if the file holds another one, nothing changes
        // and the app keeps it.
        Files.writeString(root.resolve("mysql.properties"), Files.readString(Path.of("src/main/webapp/shared/mysql.properties"))
                .replace("jdbc:mariadb://127.0.0.1:3306/velvelin", url));
        // Set before start so the secret file is created in the temporary directory checked below.
        System.setProperty("catalina.home", home.toString());

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(home.toString());
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // An empty context path deploys the webapp as ROOT.
        Context ctx = tomcat.addWebapp("", home.resolve("webapps/ROOT").toString());
        WebResourceRoot resources = new StandardRoot(ctx);
        // target/classes is mounted as /WEB-INF/classes, so the app runs from compiled classes
        // without a WAR.
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        ctx.setResources(resources);
        ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        assertTrue(Files.readString(home.resolve(".shared_secret")).matches("[0-9a-f]{40}"));
        // the app's own velvelinScheduler, from its class loader
        Class<?> scheduler = ctx.getLoader().getClassLoader().loadClass("com.velvelin.alerts.velvelinScheduler");
        Object s = scheduler.getConstructor().newInstance();
        for (String job : new String[] { "VELVELIN_PURGE", "VELVELIN_CPU_ALERT", "VELVELIN_ALERT_ACTION",
                "VELVELIN_STATISTICS_ACTION", "VELVELIN_DAILY_REPORT_ALERT", "VELVELIN_ACTIVITY_ACTION",
                "VELVELIN_CUSTOM_ACTION", "VELVELIN_BASELINES", "VELVELIN_NETAPP_ACTION", "VELVELIN_CMD_ACTION" })
            assertTrue((Boolean) scheduler.getMethod("isJobActive", String.class).invoke(s, job), job);
        // The result is compared as a boxed Integer, so getJobCount must return an int.
        assertEquals(10, scheduler.getMethod("getJobCount").invoke(s));

        // shutdown: the container stops the servlet, which stops every job and its scheduler thread
        tomcat.stop();
        tomcat.destroy();
        assertEquals(0, scheduler.getMethod("getJobCount").invoke(s));
        // No thread whose name starts with cron4j::scheduler may remain after destroy.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("cron4j::scheduler")));
    }
}
