// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: limb swing speed/position for rendering.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /**
     * The target is capped at 1 here; Minecraft's update uses it as passed, and its callers clamp
     * it.
     */
    public void update(float target, float factor) {
        speedOld = speed;
        speed += (Math.min(target, 1.0f) - speed) * factor;
        position += speed;
    }

    public void setSpeed(float speed) { this.speed = speed; }

    public float speed() { return speed; }

    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }

    public float position() { return position; }

    public float position(float partialTick) { return position - speed * (1.0f - partialTick); }
}
