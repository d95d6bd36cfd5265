// Stand-in for JEI's mezz.jei.api.registration.IGuiHandlerRegistration.
package mezz.jei.api.registration;

public class IGuiHandlerRegistration {
}
