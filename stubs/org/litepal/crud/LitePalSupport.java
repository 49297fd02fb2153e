/* Stand-in for the LitePal ORM's model base class (not served): save() inserts the row. */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {
    public boolean save() {
        return LitePal.insert(this) != -1;
    }
}
