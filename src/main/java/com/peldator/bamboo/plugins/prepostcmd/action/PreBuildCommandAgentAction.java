/*
 * Runs the pre-build command on the agent when the plan's stored pre run location is the agent key
 * "A", and fills the run-location selector on the edit and view pages. call uses the buildContext
 * field inherited from the base build plugin, because this class has no init of its own, so the
 * base class must hold the context before call. On a match, the context, the injected services and
 * the build working directory go to a pre-build command runner, which then runs; otherwise only a
 * log line is written. The server pre action reads the same key and acts only when it holds "S".
 */
package com.peldator.bamboo.plugins.prepostcmd.action;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.CustomPreBuildAction;
import com.atlassian.bamboo.build.StopBuildManager;
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.v2.build.BaseConfigurableBuildPlugin;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.BuildContextHelper;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.opensymphony.xwork2.ActionContext;
import com.peldator.bamboo.plugins.prepostcmd.RunLocation;
import com.peldator.bamboo.plugins.prepostcmd.runner.PreBuildCommandRunner;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PreBuildCommandAgentAction extends BaseConfigurableBuildPlugin implements CustomPreBuildAction {
    private static final Logger log = Logger.getLogger(PreBuildCommandAgentAction.class);

    /**
     * Shared with the server pre action and separate from the post key, so the pre and post
     * locations are stored independently.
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

        // buildContext here is the inherited field, not one declared in this class.
        Map<String, String> configData = buildContext.getBuildDefinition().getCustomConfiguration();
        // A null map, a missing entry or the server key skip, and the constant-first equals keeps
        // a null value from throwing.
        if(configData != null && RunLocation.AGENT.getKey().equals(configData.get(PRE_RUNLOCATION_KEY))){
            log.info("pre command set to run on agent, running");
            // Goes to the build's own log, and buildLoggerManager must be injected before call.
            buildLoggerManager.getLogger(buildContext.getPlanResultKey()).addBuildLogEntry("running pre command on agent");
            PreBuildCommandRunner cmdRunner = new PreBuildCommandRunner(buildContext, environmentVariableAccessor, processService);
            cmdRunner.setBuildLoggerManager(buildLoggerManager);
            cmdRunner.setCustomVariableContext(customVariableContext);
            cmdRunner.setBuildDirectoryManager(buildDirectoryManager);
            // The runner gets the build working directory, which the server pre action never sets.
            cmdRunner.setWorkingDirectory(BuildContextHelper.getBuildWorkingDirectory(buildContext));

            // Any exception from run propagates out of call.
            cmdRunner.run();
        }else{
            log.info("pre command not set to run on agent, skipping");
        }

        // The same context object is handed back.
        return buildContext;
    }

    @Override
    protected void populateContextForEdit(@NotNull Map<String, Object> context, @NotNull BuildConfiguration buildConfiguration, @Nullable final Plan plan)
    {
        // Reads the pre run location currently held in the plan configuration.
        String selectedRunLocation = buildConfiguration.getString(PRE_RUNLOCATION_KEY);

        // When the value is blank or absent, the agent key is put into the web action context
        // under the field's key, which defaults the selection to the agent.
        if(StringUtils.isBlank(selectedRunLocation)){
            ActionContext.getContext().put(PRE_RUNLOCATION_KEY, RunLocation.AGENT.getKey());
        }

        // The template always gets the agent key here, plus all RunLocation values for the
        // options, under names separate from the post action's myPostRunLocation.
        context.put("myRunLocation", RunLocation.AGENT.getKey());
        context.put("runLocations", RunLocation.values());


    }

    @Override
    protected void populateContextForView(@NotNull Map<String, Object> context, @NotNull Plan plan)
    {
        // The stored key maps to its description, and an unknown or missing key maps to an empty
        // string.
        Map<String, String> configData = plan.getBuildDefinition().getCustomConfiguration();

        // A null configuration map leaves myRunLocation unset.
        if(configData != null){
            String runLocation = configData.get(PRE_RUNLOCATION_KEY);
            if(RunLocation.AGENT.getKey().equals(runLocation)){
                context.put("myRunLocation",RunLocation.AGENT.getDescription());
            }else if(RunLocation.SERVER.getKey().equals(runLocation)){
                context.put("myRunLocation",RunLocation.SERVER.getDescription());
            }else{
                context.put("myRunLocation","");
            }
        }

    }

    /**
     * Injection setters, and each service used in call must be set before call runs.
     */
    public void setCustomVariableContext(CustomVariableContext customVariableContext) {
        this.customVariableContext = customVariableContext;
    }

    /**
     * Exposes the injected logger manager, which is null until its setter runs.
     */
    public BuildLoggerManager getBuildLoggerManager() {
        return buildLoggerManager;
    }

    public void setBuildLoggerManager(BuildLoggerManager buildLoggerManager) {
        this.buildLoggerManager = buildLoggerManager;
    }

    public void setBuildDirectoryManager(BuildDirectoryManager buildDirectoryManager) {
        this.buildDirectoryManager = buildDirectoryManager;
    }

    /**
     * Returns the injected stop-build manager, or null if it was never set.
     */
    public StopBuildManager getStopBuildManager() {
        return stopBuildManager;
    }

    public void setStopBuildManager(StopBuildManager stopBuildManager) {
        this.stopBuildManager = stopBuildManager;
    }

    public void setProcessService(ProcessService processService) {
        this.processService = processService;
    }

    public void setEnvironmentVariableAccessor(EnvironmentVariableAccessor environmentVariableAccessor) {
        this.environmentVariableAccessor = environmentVariableAccessor;
    }
}
