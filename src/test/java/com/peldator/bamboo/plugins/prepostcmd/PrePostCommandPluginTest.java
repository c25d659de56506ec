/*
 * Exercises the plugin end to end through ExampleHost. Each test loads the modules from
 * atlassian-plugin.xml with stub components, then runs a build step or renders a settings page and
 * checks the result. To see where a command ran, runFolder makes it write its folder with pwd -P
 * into a temporary folder; no output file means the step skipped the command. preBuildAction and
 * buildProcessor run the command for location A in the build working directory.
 * preBuildQueuedAction and buildProcessorServer run it for S in the JVM's current folder.
 */
package com.peldator.bamboo.plugins.prepostcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.v2.build.BaseConfigurablePlugin;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.BuildDefinition;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.opensymphony.xwork2.ActionContext;
import com.peldator.bamboo.examplehost.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plugin's jobs, with its modules loaded from atlassian-plugin.xml and wired as the example host does.
 */
public class PrePostCommandPluginTest {
    /**
     * Fresh for each test; it is both the build working directory of every BuildContext here and
     * the home of output.txt.
     */
    @Rule
    public TemporaryFolder buildWorkingDirectory = new TemporaryFolder();

    private Map<String, Object> modules;
    private File output;

    @Before
    public void loadPlugin() throws Exception {
        BuildLoggerManager buildLoggerManager = new BuildLoggerManager();
        // The one BuildLoggerManager reaches the ProcessService and any module setter that takes
        // it, so command output and plugin log lines all print to standard output; buildNumber 7
        // is the only build variable.
        modules = ExampleHost.loadPlugin(buildLoggerManager, new ProcessService(buildLoggerManager),
                new EnvironmentVariableAccessor(), new CustomVariableContext(Collections.singletonMap("buildNumber", "7")));
        // As in ExampleHost.main, page rendering gets an empty ActionContext; here it stays set
        // for the whole test.
        ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
        output = new File(buildWorkingDirectory.getRoot(), "output.txt");
    }

    /**
     * A is the agent location and S the server location, as the edit page's option labels show.
     */
    private static Map<String, String> configuration(String phase, String command, String runLocation) {
        Map<String, String> configuration = new HashMap<>();
        configuration.put("custom.peldator." + phase + ".command", command);
        configuration.put("custom.peldator." + phase + ".command.run.location", runLocation);
        return configuration;
    }

    private BuildContext build(String phase, String command, String runLocation) {
        return new BuildContext(new BuildDefinition(configuration(phase, command, runLocation)), "PROJ-PLAN-7",
                buildWorkingDirectory.getRoot());
    }

    /**
     * @return the folder that the step's command ran in, or null when it did not run
     */
    private String runFolder(String moduleType, String phase, String runLocation) throws Exception {
        // Deleting first keeps a file from an earlier call, such as the first assert of a test,
        // from counting as this step's run.
        output.delete();
        // -P resolves symbolic links so the path compares with getCanonicalPath, and the >
        // redirect works because the runner hands the command to sh -c.
        ExampleHost.runStep(modules.get(moduleType), build(phase, "pwd -P > " + output, runLocation));
        return output.exists() ? read(output) : null;
    }

    private static String read(File file) throws Exception {
        // trim drops the newline that pwd and echo append.
        return new String(Files.readAllBytes(file.toPath())).trim();
    }

    @Test
    public void preCommandOnAgentRunsInBuildWorkingDirectory() throws Exception {
        assertEquals(buildWorkingDirectory.getRoot().getCanonicalPath(), runFolder("preBuildAction", "pre", "A"));
        assertNull(runFolder("preBuildQueuedAction", "pre", "A"));
    }

    @Test
    public void preCommandOnServerRunsInServerFolder() throws Exception {
        // new File("") canonicalises to the test JVM's current folder, where a server-side step
        // runs.
        assertEquals(new File("").getCanonicalPath(), runFolder("preBuildQueuedAction", "pre", "S"));
        assertNull(runFolder("preBuildAction", "pre", "S"));
    }

    @Test
    public void postCommandOnAgentRunsInBuildWorkingDirectory() throws Exception {
        assertEquals(buildWorkingDirectory.getRoot().getCanonicalPath(), runFolder("buildProcessor", "post", "A"));
        assertNull(runFolder("buildProcessorServer", "post", "A"));
    }

    @Test
    public void postCommandOnServerRunsInServerFolder() throws Exception {
        assertEquals(new File("").getCanonicalPath(), runFolder("buildProcessorServer", "post", "S"));
        assertNull(runFolder("buildProcessor", "post", "S"));
    }

    @Test
    public void blankCommandRunsNothing() throws Exception {
        // A single space counts as blank, so the step must log "nothing to run" and start no
        // process.
        BuildContext buildContext = build("pre", " ", "A");
        PrintStream standardOutput = System.out;
        ByteArrayOutputStream buildLog = new ByteArrayOutputStream();
        // BuildLogger prints to System.out, so the build log is read by capturing standard output;
        // finally restores it even when the assert fails.
        System.setOut(new PrintStream(buildLog, true));
        try {
            assertSame(buildContext, ExampleHost.runStep(modules.get("preBuildAction"), buildContext));
        } finally {
            System.setOut(standardOutput);
        }
        assertTrue(buildLog.toString().contains("nothing to run"));
    }

    @Test
    public void failingCommandFailsTheBuildWithItsExitCode() throws Exception {
        try {
            // "exit 3" makes the shell exit with code 3; runStep calls the module directly rather
            // than by reflection, so the BuildCommandRunnerException arrives unwrapped.
            ExampleHost.runStep(modules.get("buildProcessorServer"), build("post", "exit 3", "S"));
            fail();
        } catch (BuildCommandRunnerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("post") && e.getMessage().contains("exit code 3"));
        }
    }

    @Test
    public void buildVariablesAreSubstituted() throws Exception {
        // The runner replaces ${bamboo.buildNumber} with 7 before the shell sees the command.
        ExampleHost.runStep(modules.get("preBuildAction"), build("pre", "echo ${bamboo.buildNumber} > " + output, "A"));
        assertEquals("7", read(output));
    }

    private String page(String moduleType, boolean edit, Map<String, String> configuration) {
        BaseConfigurablePlugin module = (BaseConfigurablePlugin) modules.get(moduleType);
        Plan plan = new Plan(new BuildDefinition(configuration));
        String html = edit ? module.getEditHtml(new BuildConfiguration(configuration), plan) : module.getViewHtml(plan);
        // Collapsing each whitespace run to one space lets the asserts match markup whatever the
        // templates' line breaks and indentation.
        return html.replaceAll("\\s+", " ");
    }

    @Test
    public void preEditPageWithNothingStoredSelectsAgent() {
        // With no stored location, option A carries selected.
        String html = page("preBuildAction", true, new HashMap<String, String>());
        assertTrue(html, html.contains("name=\"custom.peldator.pre.command.run.location\"> <option value=\"A\" selected=\"selected\">Run on Agent</option>"
                + " <option value=\"S\">Run on Bamboo Server</option> </select>"));
    }

    @Test
    public void postEditPageShowsStoredCommandAndLocation() {
        String html = page("buildProcessor", true, configuration("post", "make deploy", "S"));
        assertTrue(html, html.contains("name=\"custom.peldator.post.command\" value=\"make deploy\""));
        assertTrue(html, html.contains("<option value=\"A\">Run on Agent</option> <option value=\"S\" selected=\"selected\">"));
    }

    @Test
    public void preViewPageShowsCommandAndLocation() {
        String html = page("preBuildAction", false, configuration("pre", "make setup", "S"));
        assertTrue(html, html.contains("make setup") && html.contains("Run on Bamboo Server"));
    }

    @Test
    public void postViewPageShowsNoUnknownLocation() {
        String html = page("buildProcessor", false, configuration("post", "make deploy", "X"));
        // An unknown location X shows the command but neither location label.
        assertTrue(html, html.contains("make deploy") && !html.contains("Run on"));
    }
}
