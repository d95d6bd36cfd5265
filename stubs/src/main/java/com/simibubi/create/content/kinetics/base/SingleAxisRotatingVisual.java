// Stand-in for Create's com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual.
package com.simibubi.create.content.kinetics.base;

public class SingleAxisRotatingVisual {
}
