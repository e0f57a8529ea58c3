/*
 * Describes one action for the help: its name, its text, and comma-separated lists of required and
 * optional parameters, output formats and replacement variables. The shorter constructors fill the
 * missing trailing parts with empty strings rather than null. All fields are final, so an instance
 * never changes.
 */
package org.ellaria.common.cli.objects;

/**
 * What the help shows for one action. Blank parts are left out of the help.
 */
public class ActionHelp {
    protected final String name;
    protected final String description;
    protected final String requiredParameters;
    protected final String optionalParameters;
    protected final String outputFormats;
    protected final String replacementVariables;

    /**
     * Suits actions with neither output formats nor replacement variables, as actionHelpForRun
     * uses it.
     */
    public ActionHelp(String name, String description, String requiredParameters, String optionalParameters) {
        this(name, description, requiredParameters, optionalParameters, "", "");
    }

    public ActionHelp(String name, String description, String requiredParameters, String optionalParameters, String outputFormats) {
        this(name, description, requiredParameters, optionalParameters, outputFormats, "");
    }

    /**
     * Arguments are stored as given, without trimming or null checks. RunHelper passes "" for
     * outputFormats when it only needs replacementVariables, because the five-argument form stops
     * at outputFormats.
     */
    public ActionHelp(String name, String description, String requiredParameters, String optionalParameters, String outputFormats,
            String replacementVariables) {
        this.name = name;
        this.description = description;
        this.requiredParameters = requiredParameters;
        this.optionalParameters = optionalParameters;
        this.outputFormats = outputFormats;
        this.replacementVariables = replacementVariables;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getRequiredParameters() {
        return requiredParameters;
    }

    public String getOptionalParameters() {
        return optionalParameters;
    }

    public String getOutputFormats() {
        return outputFormats;
    }

    public String getReplacementVariables() {
        return replacementVariables;
    }
}
