<#ftl output_format="HTML">
<div class="field-group">
    <span class="label">Pre-build command</span>
    <span class="value">${(plan.buildDefinition.customConfiguration["custom.peldator.pre.command"])!""}</span>
</div>
<div class="field-group">
    <span class="label">Run pre-build command</span>
    <span class="value">${myRunLocation!""}</span>
</div>
