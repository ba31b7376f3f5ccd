/*
 * Checks how a crawled record is deployed by CrawlTaskRunner.executeTask for each kind of target:
 * an HTTP post with a reply check, file-storing param rules, a fetch plugin, an email template,
 * adding a URL to another site, and stored database settings. Each test saves a deploy
 * configuration through the deploy service and then calls publish, which turns one field and value
 * into a one-column row and runs the task against it. Results are read from the returned
 * TaskResult, from TestServer.posted (the body the test server received, keyed by path) and from
 * the stores reached through AppContext. All tests share one context and server, so each test
 * creates its own site and uses its own paths.
 */
package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_PluginConfigTable;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import static app.crawler.TestServer.posted;
import static app.crawler.TestServer.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DeployTest {

    /**
     * Covers the template post, the reply check, an unreachable target, and the condition rule
     * that rewrites the status of the crawl URL.
     */
    @Test
    public void httpDeployPostsTheRecordAndSucceedsWhenTheReplyMatches() throws Exception {
        AppContext context = TestServer.context();
        Long siteId = TestServer.site("http deploy", true).getId();
        // The template fills ${title} from the row. The pair whose placeholder has no field is
        // expected to be dropped from the post. The expected reply matches what the test server
        // sends back for a path, as the plugin test sees with "<title>/plug</title>".
        Long deployId = deploy(siteId, "web", target("/pub"), "title=${title}&none=${missing}", "<title>/pub</title>");
        TaskResult result = publish(deployId, null, "title", "Hello");
        assertTrue(result.getMessage(), result.isSuccess());
        String sent = posted.get("/pub");
        // Besides the filled template, the post carries the record URL and the values publish
        // passes to executeTask: digest "md5", origin id 7, fetch times 2 and order index 3.
        for (String param : new String[] { "title=Hello", "crawlUrl=", "md5Digest=md5", "OriginId=7", "_FetchTimes=2", "_OrderIndex=3" }) {
            assertTrue(sent, sent.contains(param));
        }
        assertFalse(sent, sent.contains("none="));
        // The test relies on a save under the same site and name "web" updating deployId's row.
        // The reply "something else" then no longer matches the server's answer, so the next
        // publish fails.
        deploy(siteId, "web", target("/pub"), "title=${title}", "something else");
        assertFalse(publish(deployId, null, "title", "Hello").isSuccess());
        // Nothing listens on port 1 of the loopback address, so the post cannot connect. The test
        // expects that to come back as a failed result and not as an exception out of publish.
        assertFalse(publish(deploy(siteId, "down", "http://127.0.0.1:1/pub", "title=${title}", null), null, "title", "Hello").isSuccess());

        // With URL status updates on, a record whose title matches the regex ^Gone sets the crawl
        // URL's status to -44 and marks it invalid.
        Crawler_DeployTable table = context.getDeployService().loadDeployTable(deployId);
        table.setIsUpdateUrlStatus(true);
        table.setConditionRules("title=^Gone");
        table.setUrlStatus(-44);
        context.getDeployService().updateDeployTable(table);
        // The URL must exist in the crawl URL store so that its id can be passed to publish.
        context.getCrawlUrlDao().addUrl(target("/gone"), siteId, null, null, null);
        Long urlId = context.getCrawlUrlDao().findCrawlUrl(siteId, target("/gone")).getId();
        // "Here" does not match ^Gone, so the status the URL was added with, 0, is left alone.
        publish(deployId, urlId, "title", "Here");
        assertEquals(0, context.getCrawlUrlDao().getCrawlUrlById(urlId).getStatus().intValue());
        publish(deployId, urlId, "title", "Gone away");
        Crawler_CrawlUrlTable url = context.getCrawlUrlDao().getCrawlUrlById(urlId);
        assertEquals(-44, url.getStatus().intValue());
        assertTrue(url.getIsInvalid());
    }

    /**
     * The ${body} field is named as an image label, so the img files it references are stored and
     * their references rewritten before the post.
     */
    @Test
    public void paramRuleStoresTheFilesOfAFieldAndRewritesTheirReferences() throws Exception {
        AppContext context = TestServer.context();
        DbSettings settings = new DbSettings();
        settings.setSiteId(TestServer.site("images", true).getId());
        settings.setSourceType("images");
        settings.setDeployUrl(target("/withimages"));
        settings.setDeployParams("body=${body}");
        settings.setImageLabels("${body}");
        Long deployId = context.getDeployService().saveDeploy(settings);
        Crawler_DeployTable table = context.getDeployService().loadDeployTable(deployId);
        // Plugin id 1 stores the files. ${sysDate} in the subdirectory is expected to become the
        // current date as yyyyMMdd in the configured time zone, which gives
        // img/<yyyyMMdd>/pic.png.
        table.setFileSavePluginId(1L);
        table.setFileSaveSubDir("img/${sysDate}");
        context.getDeployService().updateDeployTable(table);
        assertTrue(publish(deployId, null, "body", "<p><img src=\"/pic.png\"></p>").isSuccess());
        String stored = "img/" + DateUtils.format(new java.util.Date(), "yyyyMMdd", context.getConfig().getTimeZone()) + "/pic.png";
        assertNotNull(context.getStorage().getFile(stored));
        // The post holds the URL-encoded stored path, which shows the src in the field was
        // replaced before sending.
        assertTrue(posted.get("/withimages"), posted.get("/withimages").contains(java.net.URLEncoder.encode(stored, "UTF-8")));
    }

    /**
     * The deploy names no URL template of its own. It posts through the plugin config it points
     * at, and the message carries the server's reply body.
     */
    @Test
    public void pluginDeployPostsThroughTheSitesFetchPlugin() throws Exception {
        AppContext context = TestServer.context();
        // Registers the plugin under the name "poster" with the method property set to POST. The
        // config row below refers to it by that name, and the deploy table refers to the config by
        // its generated id.
        context.getCrawlerDao().savePlugin("tests", "com.evsaro.plugin.HttpFetchPlugin", "Poster", "poster", null, "1",
            new String[] { "method" }, new String[] { "POST" }, null, 1);
        Crawler_PluginConfigTable config = new Crawler_PluginConfigTable();
        config.setPluginName("poster");
        config.setProperties("method=POST");
        context.getPersistence().save(config);
        Crawler_DeployTable table = table(TestServer.site("plugin deploy", true).getId(), "2", target("/plug"));
        table.setDeployPluginId(config.getId());
        TaskResult result = publish(context.getDeployService().saveDeployTable(table), null, "title", "Plugged");
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("<title>/plug</title>", result.getMessage());
        assertTrue(posted.get("/plug"), posted.get("/plug").contains("title=Plugged"));
        Crawler_DeployTable missing = table(table.getSiteId(), "2", target("/plug"));
        // There is no config row with id -1, and the test expects publishing through it to fail.
        missing.setDeployPluginId(-1L);
        assertFalse(publish(context.getDeployService().saveDeployTable(missing), null, "title", "Plugged").isSuccess());
    }

    /**
     * The SMTP server starts on port 0 so that it gets a free port. That real port is then written
     * into the mail setting. The finally block clears the setting and stops the server, so later
     * tests do not inherit it.
     */
    @Test
    public void emailDeploySendsTheFilledTemplateOrReportsMissingConfig() throws Exception {
        AppContext context = TestServer.context();
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        context.getConfig().setProperty("system.property.mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        try {
            AlertNotifyConfig alert = new AlertNotifyConfig();
            // The two recipients are separated by a semicolon, and the test expects one received
            // message per recipient, two in all. The subject template is filled from the row:
            // "News: ${title}" with title Mailed gives "News: Mailed".
            alert.setRecipients("a@test.local;b@test.local");
            alert.setSubjectTemplate("News: ${title}");
            alert.setBodyTemplate("Read ${title}");
            context.getPersistence().save(alert);
            Crawler_DeployTable table = table(TestServer.site("mail deploy", true).getId(), "3", null);
            table.setEmailNoticeId(alert.getId());
            TaskResult result = publish(context.getDeployService().saveDeployTable(table), null, "title", "Mailed");
            assertTrue(result.getMessage(), result.isSuccess());
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(2, mails.length);
            assertEquals("News: Mailed", mails[0].getSubject());

            // Once the alert link is removed, an email deploy has no config, and the failure
            // message is the one stored under "deploy.email.config.errors".
            table.setEmailNoticeId(null);
            context.getDeployService().updateDeployTable(table);
            result = publish(table.getId(), null, "title", "Mailed");
            assertFalse(result.isSuccess());
            assertEquals(Messages.get("deploy.email.config.errors"), result.getMessage());
        } finally {
            context.getConfig().setProperty("system.property.mail.smtp.port", null);
            smtp.stop();
        }
    }

    /**
     * The value of the field named by labelByURL, here "link", is added as a crawl URL of the site
     * given by siteIdByURL.
     */
    @Test
    public void urlDeployAddsTheRecordsUrlToTheTargetSite() throws Exception {
        AppContext context = TestServer.context();
        Long targetSite = TestServer.site("url target", false).getId();
        Crawler_DeployTable table = table(TestServer.site("url deploy", true).getId(), "4", null);
        table.setSiteIdByURL(targetSite);
        table.setLabelByURL("link");
        assertTrue(publish(context.getDeployService().saveDeployTable(table), null, "link", target("/added")).isSuccess());
        assertNotNull(context.getCrawlUrlDao().findCrawlUrl(targetSite, target("/added")));
    }

    /**
     * The source type "Database" also serves as the deploy name, as the form's deployName value
     * shows.
     */
    @Test
    public void databaseDeploySettingsReadBackAsTheFormSentThem() throws Exception {
        AppContext context = TestServer.context();
        Long siteId = TestServer.site("db deploy", true).getId();
        DbSettings db = new DbSettings();
        db.setSiteId(siteId);
        db.setSourceType("Database");
        db.setHost("db.local");
        db.setPort("3306");
        db.setDb("crawl");
        db.setUser("me");
        db.setPassword("secret");
        db.setCharset("utf8");
        db.setDeployParams("title=VARCHAR(200)");
        Long id = context.getDeployService().saveDeploy(db);
        db.setTable("pages");
        // The second save, now with a table, returns the first id. So saveDeploy updates the
        // deploy already stored for that site and name.
        assertEquals(id, context.getDeployService().saveDeploy(db));
        Map<String, String> form = context.getDeployService().buildDeployMap(siteId, "Database");
        assertEquals("db.local|3306|crawl|me|secret|utf8|pages|Database", form.get("dbHost") + "|" + form.get("dbPort") + "|"
            + form.get("dbName") + "|" + form.get("dbUser") + "|" + form.get("dbPassword") + "|" + form.get("dbCharset") + "|"
            + form.get("dbTable") + "|" + form.get("deployName"));
        // Database settings are stored with deploy type "2".
        assertEquals("2", context.getDeployService().getDeployInfo(id).getDeployType());
        // With no id, the name counts as taken. Passing the deploy's own id excludes its row, so
        // an edit can keep its name.
        assertTrue(context.getDeployService().isDeployNameDuplicate(siteId, null, "Database"));
        assertFalse(context.getDeployService().isDeployNameDuplicate(siteId, id, "Database"));
    }

    /**
     * Builds settings for an HTTP deploy: the name goes in the source type and the expected reply
     * goes in the message. It returns the id from saveDeploy, which updates an existing row when
     * the site and name match.
     */
    private static Long deploy(Long siteId, String name, String url, String params, String expected) throws Exception {
        DbSettings settings = new DbSettings();
        settings.setSiteId(siteId);
        settings.setSourceType(name);
        settings.setDeployUrl(url);
        settings.setDeployParams(params);
        settings.setMessage(expected);
        return TestServer.context().getDeployService().saveDeploy(settings);
    }

    /**
     * Builds an unsaved deploy row: its name is "type" followed by the where code, its when code
     * is "1", and its status is ACTIVE. The caller sets the target-specific fields and saves it.
     */
    private static Crawler_DeployTable table(Long siteId, String where, String url) {
        Crawler_DeployTable table = new Crawler_DeployTable();
        table.setSiteId(siteId);
        table.setName("type" + where);
        table.setWhere(where);
        table.setWhen("1");
        table.setStatus(DeployStatus.ACTIVE.name());
        table.setDeployUrl(url);
        return table;
    }

    /**
     * Runs one deploy against a single-field row for the record URL target("/record"). urlId may
     * be null when no crawl URL is involved. The deploy is loaded fresh through getDeployInfo, so
     * updates made by the test take effect.
     */
    private static TaskResult publish(Long deployId, Long urlId, String field, String value) throws Exception {
        AppContext context = TestServer.context();
        DataBean bean = new DataBean();
        bean.setName(field);
        bean.setValue(value);
        List<DataBean> row = new ArrayList<DataBean>();
        row.add(bean);
        TaskResult result = new TaskResult();
        CrawlTaskRunner.executeTask(7L, result, context, urlId, target("/record"), row,
            context.getDeployService().getDeployInfo(deployId), "md5", 2, 3, null);
        return result;
    }
}
