/*
 * Single-method contract for objects that load their data, reporting I/O failure as IOException.
 */
package unnamed;

import java.io.IOException;

public interface Loadable
{
    void loadData()
        throws IOException;
}
