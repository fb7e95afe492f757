package com.wellebex.plugin;

/**
 * Scripts injected into web pages.
 */
public class JSFileConstants {

    /**
     * console.js: sends info/warn/debug through console.log and uncaught page errors through
     * console.error, the two levels the page's console capture records.
     */
    public static String Console = "(function(){if(window.__gmuConsole){return}window.__gmuConsole=true;"
            + "var c=window.console;var log=c.log.bind(c);var error=c.error.bind(c);"
            + "c.info=c.warn=c.debug=function(){log.apply(c,arguments)};"
            + "window.addEventListener(\"error\",function(e){error(e.message+\" (\"+e.filename+\":\"+e.lineno+\")\")})})();";
}
