/*
 * Runs the post-build command on the agent when the plan's stored post run location is the agent
 * key "A", and fills the run-location selector for the plan's edit and view pages. init keeps the
 * build context and call reads the custom configuration from it. On a match, call hands the
 * context, the injected services and the build working directory to a post-build command runner
 * and starts it; otherwise it writes only a log line. The server post processor reads the same key
 * and acts only on "S", so for one stored value the command runs at one location at most.
 */
package com.peldator.bamboo.plugins.prepostcmd.action;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.CustomBuildProcessor;
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.v2.build.BaseConfigurablePlugin;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.BuildContextHelper;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.opensymphony.xwork2.ActionContext;
import com.peldator.bamboo.plugins.prepostcmd.RunLocation;
import com.peldator.bamboo.plugins.prepostcmd.runner.PostBuildCommandRunner;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PostBuildCommandAgentAction extends BaseConfigurablePlugin implements CustomBuildProcessor {
    private static final Logger log = Logger.getLogger(PostBuildCommandAgentAction.class);

    /**
     * Same key as in the server post action, and its value is a RunLocation key, so both
     * processors decide from one stored value.
     */
    private static final String POST_RUNLOCATION_KEY = "custom.peldator.post.command.run.location";

    private CustomVariableContext customVariableContext;
    private BuildLoggerManager buildLoggerManager;
    private BuildDirectoryManager buildDirectoryManager;
    /**
     * Assigned in init and dereferenced in call, so init must run first.
     */
    private BuildContext buildContext;
    private EnvironmentVariableAccessor environmentVariableAccessor;
    private ProcessService processService;

    @Override
    public void init(@NotNull final BuildContext buildContext) {
        this.buildContext = buildContext;
    }

    @Override
    @NotNull
    public BuildContext call() throws Exception {

        Map<String, String> configData = buildContext.getBuildDefinition().getCustomConfiguration();

        // A null map, a missing entry or the server key all take the skip branch, and putting the
        // constant first means a null value compares false instead of throwing.
        if(configData != null && RunLocation.AGENT.getKey().equals(configData.get(POST_RUNLOCATION_KEY))){
            log.info("post command set to run on agent, running");

            // Goes to the build's own log, while log above goes to the log4j output, and
            // buildLoggerManager must already be injected or this line fails.
            buildLoggerManager.getLogger(buildContext.getPlanResultKey()).addBuildLogEntry("running post command on agent");
            PostBuildCommandRunner cmdRunner = new PostBuildCommandRunner(buildContext, environmentVariableAccessor, processService);
            cmdRunner.setBuildLoggerManager(buildLoggerManager);
            cmdRunner.setCustomVariableContext(customVariableContext);
            cmdRunner.setBuildDirectoryManager(buildDirectoryManager);
            // Only the agent actions give the runner the build working directory; the server
            // actions set none.
            cmdRunner.setWorkingDirectory(BuildContextHelper.getBuildWorkingDirectory(buildContext));
            // Any exception from the runner propagates out of call.
            cmdRunner.run();
        }else{
            log.info("post command not set to run on agent, skipping");
        }

        // Returns the same context object, which this method does not modify.
        return buildContext;
    }

    @Override
    protected void populateContextForEdit(@NotNull Map<String, Object> context, @NotNull BuildConfiguration buildConfiguration, @Nullable final Plan plan)
    {
        // Reads the value the plan configuration currently holds for the post run location.
        String selectedPostRunLocation = buildConfiguration.getString(POST_RUNLOCATION_KEY);

        // When the value is null, empty or whitespace, the agent key is placed in the web action
        // context under the same key, which defaults the selection to the agent.
        if(StringUtils.isBlank(selectedPostRunLocation)){
            ActionContext.getContext().put(POST_RUNLOCATION_KEY, RunLocation.AGENT.getKey());
        }

        // The template always receives the agent key under this name, whatever is stored, along
        // with every RunLocation for the option list.
        context.put("myPostRunLocation", RunLocation.AGENT.getKey());
        context.put("runLocations", RunLocation.values());


    }

    @Override
    protected void populateContextForView(@NotNull Map<String, Object> context, @NotNull Plan plan)
    {
        // The stored key is turned into display text: "A" gives "Run on Agent", "S" gives "Run on
        // Bamboo Server", and anything else gives an empty string.
        Map<String, String> configData = plan.getBuildDefinition().getCustomConfiguration();

        // With no custom configuration the entry is left unset.
        if(configData != null){
            String runLocation = configData.get(POST_RUNLOCATION_KEY);
            if(RunLocation.AGENT.getKey().equals(runLocation)){
                context.put("myPostRunLocation",RunLocation.AGENT.getDescription());
            }else if(RunLocation.SERVER.getKey().equals(runLocation)){
                context.put("myPostRunLocation",RunLocation.SERVER.getDescription());
            }else{
                context.put("myPostRunLocation","");
            }
        }

    }

    /**
     * The setters are the injection points, and each service must be set before call uses it.
     */
    public void setCustomVariableContext(CustomVariableContext customVariableContext) {
        this.customVariableContext = customVariableContext;
    }

    public void setBuildLoggerManager(BuildLoggerManager buildLoggerManager) {
        this.buildLoggerManager = buildLoggerManager;
    }

    public void setBuildDirectoryManager(BuildDirectoryManager buildDirectoryManager) {
        this.buildDirectoryManager = buildDirectoryManager;
    }

    public void setEnvironmentVariableAccessor(EnvironmentVariableAccessor environmentVariableAccessor) {
        this.environmentVariableAccessor = environmentVariableAccessor;
    }

    public void setProcessService(ProcessService processService) {
        this.processService = processService;
    }
}
