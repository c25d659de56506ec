/*
 * Runs the pre-build command on the Bamboo server when the stored pre run location is the server
 * key "S". As a queued pre-build action, call works on the inherited buildContext field and checks
 * the custom configuration. On a match it passes the context and injected services to a pre-build
 * command runner without setting a working directory. Its edit and view HTML is a single space,
 * and the value it reads is the one set through the agent pre action's selector.
 */
package com.peldator.bamboo.plugins.prepostcmd.action;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.StopBuildManager;
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager;
import com.atlassian.bamboo.buildqueue.manager.CustomPreBuildQueuedAction;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.v2.build.BaseConfigurableBuildPlugin;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.peldator.bamboo.plugins.prepostcmd.RunLocation;
import com.peldator.bamboo.plugins.prepostcmd.runner.PreBuildCommandRunner;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PreBuildCommandServerAction extends BaseConfigurableBuildPlugin implements CustomPreBuildQueuedAction {
    private static final Logger log = Logger.getLogger(PreBuildCommandServerAction.class);

    /**
     * Must equal the key in the agent pre action, since each of the pair acts only on its own
     * value of this one entry.
     */
    private static final String PRE_RUNLOCATION_KEY = "custom.peldator.pre.command.run.location";


    private CustomVariableContext customVariableContext;
    private BuildLoggerManager buildLoggerManager;
    private BuildDirectoryManager buildDirectoryManager;
    private StopBuildManager stopBuildManager;
    private ProcessService processService;
    private EnvironmentVariableAccessor environmentVariableAccessor;

    @Override
    @NotNull
    public BuildContext call() throws Exception {

        // buildContext is inherited from the base build plugin and must be initialised before
        // call.
        Map<String, String> configData = buildContext.getBuildDefinition().getCustomConfiguration();
        // A null map, a missing entry or the agent key all skip, so for any stored value at most
        // one of the two pre actions runs.
        if(configData != null && RunLocation.SERVER.getKey().equals(configData.get(PRE_RUNLOCATION_KEY))){
            log.info("pre command set to run on server, running");
            // Written to the build's own log, and this dereferences buildLoggerManager, which must
            // already be injected.
            buildLoggerManager.getLogger(buildContext.getPlanResultKey()).addBuildLogEntry("running pre command on server");
            PreBuildCommandRunner cmdRunner = new PreBuildCommandRunner(buildContext, environmentVariableAccessor, processService);
            cmdRunner.setBuildLoggerManager(buildLoggerManager);
            cmdRunner.setCustomVariableContext(customVariableContext);
            cmdRunner.setBuildDirectoryManager(buildDirectoryManager);

            // No working directory is set for the server run, and any exception from run
            // propagates out of call.
            cmdRunner.run();
        }else{
            log.info("pre command not set to run on server, skipping");
        }

        // Returns the same context it read from.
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
    	// Like getEditHtml, this returns a single space for the view page.
    	return " ";
    }

    /**
     * Injection setters, each of which must run before call uses its service.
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

    public void setProcessService(ProcessService processService) {
        this.processService = processService;
    }

    public void setEnvironmentVariableAccessor(EnvironmentVariableAccessor environmentVariableAccessor) {
        this.environmentVariableAccessor = environmentVariableAccessor;
    }
}
