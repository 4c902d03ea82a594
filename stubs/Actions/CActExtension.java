/* Stand-in for the game runtime that hosts the extension: an action with the parameters the host evaluated. */
package Actions;

import RunLoop.CRun;

public class CActExtension {
    private final Object[] params;

    public CActExtension(Object... params) {
        this.params = params;
    }

    public int getParamExpression(CRun rh, int index) {
        return (Integer) params[index];
    }

    public String getParamExpString(CRun rh, int index) {
        return (String) params[index];
    }

    public int getParamColour(CRun rh, int index) {
        return (Integer) params[index];
    }
}
