// Stand-in for the Bamboo server: an example host that loads the plugin from its atlassian-plugin.xml as the server
// would, prints the settings pages of the agent actions for a plan and runs one build of it.
package com.peldator.bamboo.examplehost;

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

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExampleHost {
    /**
     * Usage: ExampleHost PLAN_FILE, a properties file of the plan's custom.* configuration, its planKey and
     * buildNumber, and its variables as variable.NAME.
     */
    public static void main(String[] args) throws Exception {
        Properties planFile = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            planFile.load(reader);
        }
        Map<String, String> configuration = new HashMap<>();
        Map<String, String> variables = new HashMap<>();
        for (String name : planFile.stringPropertyNames()) {
            if (name.startsWith("custom.")) {
                configuration.put(name, planFile.getProperty(name));
            } else {
                variables.put(name.replaceFirst("^variable\\.", ""), planFile.getProperty(name));
            }
        }
        String planResultKey = variables.get("planKey") + "-" + variables.get("buildNumber");
        BuildLoggerManager buildLoggerManager = new BuildLoggerManager();
        Map<String, Object> modules = loadPlugin(buildLoggerManager, new ProcessService(buildLoggerManager),
                new EnvironmentVariableAccessor(), new CustomVariableContext(variables));
        Plan plan = new Plan(new BuildDefinition(configuration));

        ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
        for (String moduleType : new String[] {"preBuildAction", "buildProcessor"}) {
            BaseConfigurablePlugin module = (BaseConfigurablePlugin) modules.get(moduleType);
            System.out.println("== edit page of " + moduleType);
            System.out.println(module.getEditHtml(new BuildConfiguration(configuration), plan));
            System.out.println("== view page of " + moduleType);
            System.out.println(module.getViewHtml(plan));
        }
        ActionContext.setContext(null);

        System.out.println("== build " + planResultKey);
        BuildContext buildContext = new BuildContext(plan.getBuildDefinition(), planResultKey,
                Files.createTempDirectory("build").toFile());
        try {
            // Runs the four step types back to back on one build context, with no build tasks
            // between them, unlike the Bamboo server: there the queued action runs on the server
            // before the build is queued, the pre-build action and build processor run on the
            // agent before and after the build's tasks, and the server processor runs on the
            // server after the build.
            for (String moduleType : new String[] {"preBuildQueuedAction", "preBuildAction", "buildProcessor", "buildProcessorServer"}) {
                runStep(modules.get(moduleType), buildContext);
            }
        } catch (Exception e) {
            System.out.println("== build " + planResultKey + " failed: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("== build " + planResultKey + " succeeded");
    }

    /**
     * Creates each module of the plugin's descriptor, handing it those of the components that its setters take
     * and its FreeMarker resources.
     *
     * @return the modules by module type
     */
    public static Map<String, Object> loadPlugin(Object... components) throws Exception {
        Map<String, Object> modules = new HashMap<>();
        NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ExampleHost.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement().getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            if (!(elements.item(i) instanceof Element) || !((Element) elements.item(i)).hasAttribute("class")) {
                continue;
            }
            Element element = (Element) elements.item(i);
            Object module = Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
            for (Method method : module.getClass().getMethods()) {
                for (Object component : components) {
                    if (method.getName().startsWith("set") && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(component)) {
                        method.invoke(module, component);
                    }
                }
            }
            Map<String, String> templates = new HashMap<>();
            NodeList resources = element.getElementsByTagName("resource");
            for (int j = 0; j < resources.getLength(); j++) {
                Element resource = (Element) resources.item(j);
                if ("freemarker".equals(resource.getAttribute("type"))) {
                    templates.put(resource.getAttribute("name"), resource.getAttribute("location"));
                }
            }
            ((BaseConfigurablePlugin) module).setTemplates(templates);
            modules.put(element.getTagName(), module);
        }
        return modules;
    }

    /**
     * Runs one build step: inits the module with the build, then calls it.
     */
    @SuppressWarnings("unchecked")
    public static BuildContext runStep(Object module, BuildContext buildContext) throws Exception {
        module.getClass().getMethod("init", BuildContext.class).invoke(module, buildContext);
        return ((Callable<BuildContext>) module).call();
    }
}
