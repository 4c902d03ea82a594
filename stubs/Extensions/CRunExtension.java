/* Stand-in for the game runtime that hosts the extension: the base class of a run-time extension. */
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;

import android.content.Intent;

public abstract class CRunExtension {
    public CHostObject ho;
    public CRun rh;

    public int getNumberOfConditions() {
        return 0;
    }

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
        return false;
    }

    public void destroyRunObject(boolean bFast) {
    }

    public int handleRunObject() {
        return 0;
    }

    public void pauseRunObject() {
    }

    public void continueRunObject() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public boolean condition(int num, CCndExtension cnd) {
        return false;
    }

    public void action(int num, CActExtension act) {
    }

    public CValue expression(int num) {
        return null;
    }
}
