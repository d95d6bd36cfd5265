// Stand-in for Create's com.simibubi.create.content.kinetics.base.ShaftRenderer.
package com.simibubi.create.content.kinetics.base;

public class ShaftRenderer {
}
