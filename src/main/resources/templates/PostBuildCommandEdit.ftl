<#ftl output_format="HTML">
<#assign storedLocation = (buildConfiguration.getString("custom.peldator.post.command.run.location")!"")?trim>
<#assign selectedLocation = storedLocation?has_content?then(storedLocation, myPostRunLocation)>
<div class="field-group">
    <label for="postCommand">Post-build command</label>
    <input type="text" id="postCommand" name="custom.peldator.post.command" value="${buildConfiguration.getString("custom.peldator.post.command")!""}"/>
</div>
<div class="field-group">
    <label for="postRunLocation">Run post-build command</label>
    <select id="postRunLocation" name="custom.peldator.post.command.run.location">
    <#list runLocations as runLocation>
        <option value="${runLocation.key}"<#if runLocation.key == selectedLocation> selected="selected"</#if>>${runLocation.description}</option>
    </#list>
    </select>
</div>
