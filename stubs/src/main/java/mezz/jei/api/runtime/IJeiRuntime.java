// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime.
package mezz.jei.api.runtime;

public class IJeiRuntime {
}
