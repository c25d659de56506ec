// Stand-in for the Bamboo server's plugin API: a module whose settings pages are its "edit" and "view"
// FreeMarker resources, filled by populateContextForEdit and populateContextForView.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseConfigurablePlugin {
    private Map<String, String> templates = new HashMap<>();

    /**
     * The module's FreeMarker resources, by name, as its plugin descriptor gives them.
     */
    public void setTemplates(Map<String, String> templates) {
        this.templates = templates;
    }

    public String getEditHtml(BuildConfiguration buildConfiguration, Plan plan) {
        Map<String, Object> context = new HashMap<>();
        context.put("buildConfiguration", buildConfiguration);
        populateContextForEdit(context, buildConfiguration, plan);
        return render("edit", context);
    }

    public String getViewHtml(Plan plan) {
        Map<String, Object> context = new HashMap<>();
        context.put("plan", plan);
        populateContextForView(context, plan);
        return render("view", context);
    }

    protected void populateContextForEdit(Map<String, Object> context, BuildConfiguration buildConfiguration, Plan plan) {
    }

    protected void populateContextForView(Map<String, Object> context, Plan plan) {
    }

    private String render(String name, Map<String, Object> context) {
        String location = templates.get(name);
        if (location == null) {
            return "";
        }
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_35);
        configuration.setClassForTemplateLoading(getClass(), "/");
        StringWriter page = new StringWriter();
        try {
            configuration.getTemplate(location).process(context, page);
        } catch (IOException | TemplateException e) {
            throw new IllegalStateException("could not render " + location, e);
        }
        return page.toString();
    }
}
