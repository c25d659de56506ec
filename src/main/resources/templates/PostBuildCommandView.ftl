<#ftl output_format="HTML">
<div class="field-group">
    <span class="label">Post-build command</span>
    <span class="value">${(plan.buildDefinition.customConfiguration["custom.peldator.post.command"])!""}</span>
</div>
<div class="field-group">
    <span class="label">Run post-build command</span>
    <span class="value">${myPostRunLocation!""}</span>
</div>
