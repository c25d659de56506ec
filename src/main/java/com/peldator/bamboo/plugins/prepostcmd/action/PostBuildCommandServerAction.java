/*
 * Runs the post-build command on the Bamboo server when the plan's stored post run location is the
 * server key "S". init keeps the build context, and call checks the custom configuration and
 * passes the context and injected services to a post-build command runner. No working directory is
 * given to the runner. The edit and view pages get nothing from this processor, and the value it
 * reads is the one the agent post action's selector edits.
 */
package com.peldator.bamboo.plugins.prepostcmd.action;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.CustomBuildProcessorServer;
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.v2.build.BaseConfigurablePlugin;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.peldator.bamboo.plugins.prepostcmd.RunLocation;
import com.peldator.bamboo.plugins.prepostcmd.runner.PostBuildCommandRunner;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PostBuildCommandServerAction extends BaseConfigurablePlugin implements CustomBuildProcessorServer {
    private static final Logger log = Logger.getLogger(PostBuildCommandServerAction.class);

    /**
     * Must match the key in the agent post action, because each of the pair runs only when this
     * one stored value holds its own key.
     */
    private static final String POST_RUNLOCATION_KEY = "custom.peldator.post.command.run.location";

    private CustomVariableContext customVariableContext;
    private BuildLoggerManager buildLoggerManager;
    private BuildDirectoryManager buildDirectoryManager;
    /**
     * Assigned in init and dereferenced in call, so init must come first.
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

        // A null map, a missing entry or the agent key all skip, so this action and the agent one
        // never both run for the same value.
        if(configData != null && RunLocation.SERVER.getKey().equals(configData.get(POST_RUNLOCATION_KEY))){
            log.info("post command set to run on server, running");
            // Written to the build's own log rather than the log4j output.
            buildLoggerManager.getLogger(buildContext.getPlanResultKey()).addBuildLogEntry("running post command on server");
            PostBuildCommandRunner cmdRunner = new PostBuildCommandRunner(buildContext, environmentVariableAccessor, processService);
            cmdRunner.setBuildLoggerManager(buildLoggerManager);
            cmdRunner.setCustomVariableContext(customVariableContext);
            cmdRunner.setBuildDirectoryManager(buildDirectoryManager);

            // Runs without setWorkingDirectory, unlike the agent action, and any exception from
            // run propagates out of call.
            cmdRunner.run();
        }else{
            log.info("post command not set to run on server, skipping");
        }

        return buildContext;
    }

    /**
     * Renders no edit fields of its own.
     * @param buildConfiguration
     * @param plan
     * @return a single space
     */
    @Override
    @NotNull
    public String getEditHtml(@NotNull BuildConfiguration buildConfiguration, @Nullable final Plan plan) {
        return " ";
    }

    @Override
    @NotNull
    public String getViewHtml(@NotNull Plan plan) {
        // Like getEditHtml, this gives the view page a single space and no content of its own.
        return " ";
    }

    /**
     * Injection setters, and each service must be set before call dereferences it.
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
