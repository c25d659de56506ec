<#ftl output_format="HTML">
<#assign storedLocation = (buildConfiguration.getString("custom.peldator.pre.command.run.location")!"")?trim>
<#assign selectedLocation = storedLocation?has_content?then(storedLocation, myRunLocation)>
<div class="field-group">
    <label for="preCommand">Pre-build command</label>
    <input type="text" id="preCommand" name="custom.peldator.pre.command" value="${buildConfiguration.getString("custom.peldator.pre.command")!""}"/>
</div>
<div class="field-group">
    <label for="preRunLocation">Run pre-build command</label>
    <select id="preRunLocation" name="custom.peldator.pre.command.run.location">
    <#list runLocations as runLocation>
        <option value="${runLocation.key}"<#if runLocation.key == selectedLocation> selected="selected"</#if>>${runLocation.description}</option>
    </#list>
    </select>
</div>
