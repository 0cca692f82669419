/*
 * Emits copies of template particles on each tick, either continuously at a fractional per-second
 * rate or in one burst, and places each copy in the scene or under a target object. tick runs an
 * emission state machine. emissionTimer counts down an emission window, then delayCountdown counts
 * down a pause, after which remainingEmissions drops by one and the window rearms. finished is set
 * once no emissions remain, and a nonzero repeatInterval periodically calls restart to rearm
 * everything. Settings are reached through named GETTER/SETTER events, written and read with
 * matching keys by serialize and deserialize, and duplicated along with the runtime counters by
 * copyInto.
 */
package com.dranotec.particle;

import com.dranotec.engine.Copyable;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DataWriter;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FileUtil;
import com.dranotec.engine.Range;
import com.dranotec.engine.Value;
import com.dranotec.engine.Vector2;
import com.dranotec.engine.Velocity;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.GameObject;

import java.util.ArrayList;

/**
 * A particle system object that emits copies of its particles.  Particles
 * are emitted at a rate of amount per second (or all at once when instant),
 * optionally with a randomized start location, direction, velocity and
 * lifetime.  Emitted particles go to the engine's world, or to the target
 * object when one is set.
 */
public final class Generator
    extends ParticleSystemObject
{
    /** Particles to generate. */
    private ArrayList particles;

    /** Current particle. */
    private int particleIndex;

    /** Initial particle velocity. */
    public Velocity initialVelocity;

    /** How much random variance in velocity. */
    public float randomizeInitialVelocity;

    /** Velocity x multiplier. */
    private float velocityXMultiplier;

    /** Velocity y multiplier. */
    private float velocityYMultiplier;

    /** Particles to emit per second, or all at once when instant. */
    public float amount;

    /** How long generated particles last. */
    public float particleLife;

    /** How much to randomize particle life. */
    private float randomizeParticleLife;

    /** Spawn particles at a random offset within the generator's bounds. */
    public boolean randomizeLocation;

    /** The minimum normalized distance away particle can form relative to width/height. */
    public float randomizeLocationMin;

    /** The maximum normalized distance away particle can form relative to width/height. */
    public float randomizeLocationMax;

    /** Varies particle direction within randomizeDirection amount. */
    public float randomizeDirection;

    /** Makes particles move in the direction of their random spawn offset. */
    private boolean syncDirectionWithLocation;

    /** Should the particles be evenly spaced. */
    public boolean useEvenSpread;

    /** Times to repeat making a stream. */
    private int repeatTimes;

    /** Time between each repeat. */
    public float repeatInterval;

    /** Randomize how far apart each particle in stream is made. */
    private boolean randomizeDistribution;

    /** When the generator should create particles immediately. */
    public boolean isInstant;

    /** Time left to emit particles. */
    private float emissionTimer;

    /** The amount of time to emit. */
    private float emissionTime;

    /** How long to delay before next emission. */
    private float delayCountdown;

    /** The amount of time to pause between emissions. */
    private float delayBetweenEmissions;

    /** The number of emissions left to complete. */
    private int remainingEmissions;

    /** The number of emissions to perform. */
    private int numberOfEmissions;

    /** Object that receives emitted particles; the engine's world when null. */
    public DrawableObject target;

    /** Time left until the emission state is reset. */
    private float repeatCountdown;

    /** Whether all emissions are done. */
    private boolean finished;

    /** Fractional count of particles still to emit. */
    private float particlesToEmit;

    /** Angle offset used for evenly spread emission. */
    private float distributionPhase;

    /**
     * Takes the given list as the template list itself, so later changes to that list show up
     * here. It also gives the inherited life value a delta of -1, the same delta tick gives each
     * emitted particle's life.
     */
    private Generator(String name, ArrayList particles)
    {
        super(name);
        life.setDelta(-1.0f);
        this.isMovable = false;

        this.particles = particles;
        this.particleIndex = 0;
        initialVelocity = Velocity.obtain(0, 0);
        randomizeInitialVelocity = 0.0f;
        velocityXMultiplier = 1.0f;
        velocityYMultiplier = 1.0f;
        amount = 0.0f;
        particleLife = 1.0f;
        randomizeParticleLife = 0.0f;

        randomizeLocation = false;
        randomizeLocationMin = 0.0f;
        randomizeLocationMax = 1.0f;
        randomizeDirection = 0.0f;
        syncDirectionWithLocation = false;
        useEvenSpread = false;
        repeatTimes = 0;
        repeatInterval = 0.0f;
        randomizeDistribution = false;

        // tick never decrements emissionTimer while it holds exactly 9999999f, so with this
        // default the emission window does not end on its own.
        emissionTime = 9999999f;
        emissionTimer = emissionTime;
        delayBetweenEmissions = 0.0f;
        delayCountdown = 0.0f;
        numberOfEmissions = 1;
        remainingEmissions = numberOfEmissions;

        target = null;
        repeatCountdown = 0.0f;
        finished = false;
        particlesToEmit = 0.0f;

        distributionPhase = 0;
    }

    /**
     * Wraps the single particle in a new list. deserialize and copyInto pass null here, leaving a
     * null entry, but deserialize clears the list and copyInto replaces it before either is used.
     * Unlike the list constructor, it leaves the inherited life delta unchanged.
     */
    public Generator(
        String name,
        DrawableObject particle)
    {
        super(name);
        this.isMovable = false;

        particles = new ArrayList();
        particles.add(particle);
        this.particleIndex = 0;
        initialVelocity = Velocity.obtain(0, 0);
        randomizeInitialVelocity = 0.0f;
        velocityXMultiplier = 1.0f;
        velocityYMultiplier = 1.0f;
        amount = 0.0f;
        particleLife = 1.0f;
        randomizeParticleLife = 0.0f;

        randomizeLocation = false;
        randomizeLocationMin = 0.0f;
        randomizeLocationMax = 1.0f;
        randomizeDirection = 0.0f;
        useEvenSpread = false;
        repeatTimes = 0;
        repeatInterval = 0.0f;
        randomizeDistribution = false;

        emissionTime = 9999999f;
        emissionTimer = emissionTime;
        delayBetweenEmissions = 0.0f;
        delayCountdown = 0.0f;
        numberOfEmissions = 1;
        remainingEmissions = numberOfEmissions;

        target = null;
        repeatCountdown = 0.0f;
        particlesToEmit = 0.0f;

        distributionPhase = 0;
    }

    @Override
    public final void destroy()
    {
        // initialVelocity is released before the base teardown runs; tick reads it for every
        // particle, so the generator is not ticked after this.
        initialVelocity.free();
        super.destroy();
    }

    @Override
    public final void applyEffect(DrawableObject particle, final float dt)
    {
        // generators apply no effect to particles.
    }

    /** Restarts emission from the configured settings. */
    public final void restart()
    {
        // Rearms only the countdowns and the emission count. particlesToEmit, distributionPhase
        // and particleIndex are kept, so the fractional carry, the spread phase and the template
        // rotation continue across restarts.
        repeatCountdown = repeatInterval;
        finished = false;
        emissionTimer = emissionTime;
        delayCountdown = delayBetweenEmissions;
        remainingEmissions = numberOfEmissions;
    }

    @Override
    public final void handleEvent(
        Event event)
    {
        // Each GETTER name copies one field into event.data, with primitives boxed; names not
        // listed here stay unhandled and fall through to the base class below.
        if (event.type == EventType.GETTER)
        {
            if (event.name.equals("get_particle"))
            {
                if (particles.size() > 0)
                {
                    // Only the first template is returned, even when deserialize loaded several.
                    event.data =
                        particles.get(0);
                }
                else
                {
                    // An empty template list reports null rather than failing.
                    event.data = null;
                }
                event.markHandled();
            }
            else
            if (event.name.equals("get_initial_velocity"))
            {
                // Hands out the live Velocity object, so a caller changing it changes future
                // particle velocities.
                event.data =
                    initialVelocity;
                event.markHandled();
            }
            else
            if (event.name.equals("get_randomize_initial_velocity"))
            {
                event.data =
                    randomizeInitialVelocity;
                event.markHandled();
            }
            else
            if (event.name.equals("get_velocity_x_multiplier"))
            {
                event.data =
                    velocityXMultiplier;
                event.markHandled();
            }
            else
            if (event.name.equals("get_velocity_y_multiplier"))
            {
                event.data =
                    velocityYMultiplier;
                event.markHandled();
            }
            else
            if (event.name.equals("get_amount"))
            {
                event.data =
                    amount;
                event.markHandled();
            }
            else
            if (event.name.equals("get_particle_life"))
            {
                event.data =
                    particleLife;
                event.markHandled();
            }
            else
            if (event.name.equals("get_randomize_particle_life"))
            {
                event.data =
                    randomizeParticleLife;
                event.markHandled();
            }
            else
            if (event.name.equals("get_randomize_location"))
            {
                event.data =
                    randomizeLocation;
                event.markHandled();
            }
            else
            if (event.name.equals("get_randomize_location_min"))
            {
                event.data =
                    randomizeLocationMin;
                event.markHandled();
            }
            else
            if (event.name.equals("get_randomize_location_max"))
            {
                event.data =
                    randomizeLocationMax;
                event.markHandled();
            }
            else
            if (event.name.equals("get_randomize_direction"))
            {
                event.data =
                    randomizeDirection;
                event.markHandled();
            }
            else
            if (event.name.equals("get_sync_direction_with_location"))
            {
                event.data =
                    syncDirectionWithLocation;
                event.markHandled();
            }
            else
            if (event.name.equals("get_use_even_spread"))
            {
                event.data =
                    useEvenSpread;
                event.markHandled();
            }
            else
            if (event.name.equals("get_repeat_times"))
            {
                event.data =
                    repeatTimes;
                event.markHandled();
            }
            else
            if (event.name.equals("get_repeat_interval"))
            {
                event.data =
                    repeatInterval;
                event.markHandled();
            }
            else
            if (event.name.equals("get_randomize_distribution"))
            {
                event.data =
                    randomizeDistribution;
                event.markHandled();
            }
            else
            if (event.name.equals("get_is_instant"))
            {
                event.data =
                    isInstant;
                event.markHandled();
            }
            else
            if (event.name.equals("get_emission_time"))
            {
                event.data =
                    emissionTime;
                event.markHandled();
            }
            else
            if (event.name.equals("get_delay_between_emissions"))
            {
                event.data =
                    delayBetweenEmissions;
                event.markHandled();
            }
            else
            if (event.name.equals("get_number_of_emissions"))
            {
                event.data =
                    numberOfEmissions;
                event.markHandled();
            }
        }
        else
        if (event.type == EventType.SETTER)
        {
            // SETTER branches cast event.data directly, so a value of the wrong boxed type throws
            // ClassCastException.
            if (event.name.equals("set_particle"))
            {
                // Replaces the whole template list with one entry, discarding any rotation set and
                // leaving particleIndex unchanged.
                particles.clear();
                particles.add(
                    (DrawableObject)event.data);
                event.markHandled();
            }
            if (event.name.equals("set_initial_velocity"))
            {
                // The passed Velocity is stored by reference, not copied into the existing one.
                initialVelocity =
                    (Velocity)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_randomize_initial_velocity"))
            {
                randomizeInitialVelocity =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_velocity_x_multiplier"))
            {
                velocityXMultiplier =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_velocity_y_multiplier"))
            {
                velocityYMultiplier =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_amount"))
            {
                amount =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_particle_life"))
            {
                particleLife =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_randomize_particle_life"))
            {
                randomizeParticleLife =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_randomize_location"))
            {
                randomizeLocation =
                    (Boolean)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_randomize_location_min"))
            {
                randomizeLocationMin =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_randomize_location_max"))
            {
                randomizeLocationMax =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_randomize_direction"))
            {
                randomizeDirection =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_sync_direction_with_location"))
            {
                syncDirectionWithLocation =
                    (Boolean)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_use_even_spread"))
            {
                useEvenSpread =
                    (Boolean)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_repeat_times"))
            {
                repeatTimes =
                    (Integer)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_repeat_interval"))
            {
                repeatInterval =
                    (Float)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_randomize_distribution"))
            {
                randomizeDistribution =
                    (Boolean)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_is_instant"))
            {
                isInstant =
                    (Boolean)event.data;
                event.markHandled();
            }
            else
            if (event.name.equals("set_emission_time"))
            {
                // Rearming the timer makes a new window length take effect at once instead of
                // after the current window.
                emissionTime =
                    (Float)event.data;
                emissionTimer = emissionTime;
                event.markHandled();
            }
            else
            if (event.name.equals("set_delay_between_emissions"))
            {
                delayBetweenEmissions =
                    (Float)event.data;
                // The countdown is reset along with its setting so the new pause applies to the
                // current delay.
                delayCountdown = delayBetweenEmissions;
                event.markHandled();
            }
            else
            if (event.name.equals("set_number_of_emissions"))
            {
                numberOfEmissions =
                    (Integer)event.data;
                // Resetting remainingEmissions restarts the emission count; an already finished
                // generator stays finished until restart.
                remainingEmissions = numberOfEmissions;
                event.markHandled();
            }
        }

        // Anything this class did not mark handled, including unknown names and other event types,
        // goes to ParticleSystemObject.
        if (!event.isHandled())
        {
            super.handleEvent(event);
        }
    }

    /** handle particle generation. */
    @Override
    public final void tick(final float dt)
    {
        // The base tick runs before the isRunning check, so inherited behaviour updates even while
        // emission is stopped.
        super.tick(dt);

        if (!isRunning)
        {
            return;
        }

        // Once finished is set, no more particles are emitted; only the repeat countdown at the
        // end can clear it, through restart.
        if (!finished)
        {
            if (remainingEmissions > 0)
            {
                // A non-negative timer means the emission window is open; a negative one means the
                // generator is in the pause between emissions.
                if (emissionTimer >= 0.0f)
                {
                    if (emissionTimer != 9999999f)
                    {
                        emissionTimer -= dt;
                    }

                    // emit amount per second
                    particlesToEmit += amount * dt;
                    // When the life maximum is zero, the accumulator is overwritten with the full
                    // amount each tick instead of being added to. Amount 5 then means five
                    // particles on every tick.
                    if (life.getMaximum() == 0.0f)
                    {
                        particlesToEmit = amount;
                    }

                    // instant generators emit the whole amount at once
                    if (isInstant)
                    {
                        // Setting the timer to -1 closes the window after this tick. The check
                        // after the loop then arms the delay, and the next tick takes the pause
                        // branch.
                        particlesToEmit = amount;
                        emissionTimer = -1;
                    }

                    float[] position =
                        location.toArray();

                    float locationX =
                        location.getX();
                    float locationY =
                        location.getY();
                    float locationZ =
                        location.getZ();

                    // layerZ is the generator's depth; under a layer parent the layer's own z is
                    // subtracted from it.
                    float layerZ =
                        location.getDepth();

                    GameObject parentObject = getParent();
                    if (parentObject != null)
                    {
                        DrawableObject parent =
                            (DrawableObject)parentObject;
                        if (parent.isLayer)
                        {
                            layerZ -= parent.location.getZ();
                        }
                    }

                    // The cast truncates toward zero, so only whole particles are emitted and any
                    // fraction stays in particlesToEmit. A zero or negative amount yields no
                    // iterations.
                    int particlesEmitted =
                        (int)particlesToEmit;
                    for (int i = 0; i < particlesEmitted; ++i)
                    {
                        // Each particle is a copy of the template at particleIndex, so templates
                        // are never added to the world themselves.
                        DrawableObject particle =
                            (DrawableObject)
                            (((DrawableObject)particles.get(
                                particleIndex)).copy());
                        particle.isCloneable = false;
                        parent.setMask(particle);

                        // randomize particle lifetime
                        Value lifeValue = (Value)particle.getComponent("particle_life");
                        // The lifetime is particleLife * (1 + randomizeParticleLife * r). With
                        // particleLife 2, randomizeParticleLife 0.25 and r = -0.5, it gives 2 +
                        // (-0.125 * 2) = 1.75.
                        float lifeTime =
                            this.particleLife +
                            ((randomizeParticleLife * Geometry.randomSigned()) * this.particleLife);
                        if (lifeTime <= 0.0f)
                        {
                            // at least one frame at 60 fps
                            lifeTime = 1.0f / 60.0f;
                        }
                        // The life runs from lifeTime down toward 0: the limit is 0..lifeTime, the
                        // value starts at the maximum and the delta is -1.
                        lifeValue.setLimit(
                            Range.of(0, lifeTime));
                        lifeValue.setValue(lifeValue.getMaximum());
                        lifeValue.setDelta(-1.0f);

                        // With no target, the particle goes into Engine.scene at position's x and
                        // y with the layer-adjusted depth.
                        if (target == null)
                        {
                            particle.location.setPosition(
                                position[0],
                                position[1],
                                layerZ);
                            Engine.scene.addObject(particle);
                        }
                        else
                        {
                            // emit into the target at the generator's location.
                            if (!target.isLayer)
                            {
                                // A non-layer target receives the generator's x, y and z as the
                                // particle position.
                                particle.location.setPosition(
                                    locationX,
                                    locationY,
                                    locationZ);
                            }
                            else
                            {
                                // A layer target takes x and y from position but z from
                                // location.getZ(), not from layerZ.
                                particle.location.setPosition(
                                    position[0],
                                    position[1],
                                    locationZ);
                            }
                            target.addChild(particle);
                        }

                        // randomize where particle begins...
                        Vector2 randomDirectionVector = null;
                        // The offset is applied after the particle is already added to the scene
                        // or target, so it moves from the spawn point computed above.
                        if (randomizeLocation)
                        {
                            // The direction comes from two signed random components normalized to
                            // unit length; the same vector is reused below when the direction
                            // follows the spawn offset.
                            randomDirectionVector =
                                new Vector2(Geometry.randomSigned(), Geometry.randomSigned());
                            randomDirectionVector.normalize();

                            float distance =
                                Geometry.random();
                            // The random distance is clamped into the min..max band, so draws
                            // outside it land on the band edges.
                            if (distance < randomizeLocationMin)
                            {
                                distance = randomizeLocationMin;
                            }
                            if (distance > randomizeLocationMax)
                            {
                                distance = randomizeLocationMax;
                            }
                            // The distance is a fraction of half the raw size. With distance 0.5,
                            // direction (0.6, 0.8), width 100 and height 40, the translation is
                            // (0.5*0.6*50, 0.5*0.8*20) = (15, 8).
                            particle.location.translate(
                                (distance * randomDirectionVector.getX()) * (getRawWidth() / 2.0f),
                                (distance * randomDirectionVector.getY()) * (getRawHeight() / 2.0f),
                                0.0f);
                        }

                        // randomize particle direction...
                        if (randomizeDirection != 0.0f)
                        {
                            Velocity directionTemp = null;

                            // Following the location needs randomizeLocation as well, because only
                            // then is randomDirectionVector non-null.
                            if (syncDirectionWithLocation && randomizeLocation)
                            {
                                if (syncDirectionWithLocation)
                                {
                                    randomDirectionVector.normalize();
                                    // The unit offset direction is scaled per axis by
                                    // initialVelocity's components, so an axis whose initial
                                    // velocity is zero gets no motion on this path.
                                    directionTemp =
                                        Velocity.obtain(
                                            velocityXMultiplier *
                                            randomDirectionVector.getX() * initialVelocity.x,
                                            velocityYMultiplier *
                                            randomDirectionVector.getY() * initialVelocity.y);
                                }
                            }
                            else
                            {
                                // use initial velocity to determine direction
                                // of particle...
                                float directionAngle =
                                    Geometry.angleBetween(
                                        0,
                                        0,
                                        initialVelocity.x,
                                        initialVelocity.y);
                                float direction = directionAngle;
                                if (!useEvenSpread)
                                {
                                    // Random spread: randomizeDirection 0.25 and r = 0.5 add 0.25
                                    // * 0.5 * 2π = π/4 radians to the base angle.
                                    direction +=
                                        (randomizeDirection * Geometry.randomSigned()) *
                                        2.0f * 3.1415927f;
                                }
                                else
                                {
                                    // directionAmount is the full width of the spread arc in
                                    // radians, and each particle advances the phase by width /
                                    // amount. With randomizeDirection 0.5 and amount 4, the width
                                    // is π and the step is π/4.
                                    float directionAmount =
                                        randomizeDirection * 3.1415927f * 2.0f;
                                    direction += distributionPhase;
                                    distributionPhase +=
                                        directionAmount / amount;

                                    // Wraps the angle back by one arc width while it lies past the
                                    // arc's upper half. In the example, phases 0, π/4, π/2 and
                                    // 3π/4 give offsets 0, π/4, π/2 and -π/4. π/2 is not greater
                                    // than the bound, so it is kept.
                                    while (direction > directionAngle + (directionAmount / 2))
                                    {
                                        direction -= directionAmount;
                                    }
                                }
                                // Only the angle changes; the speed is the magnitude of
                                // initialVelocity.
                                float directionMagnitude =
                                    Geometry.distance(
                                        0,
                                        0,
                                        initialVelocity.x,
                                        initialVelocity.y);
                                directionTemp =
                                    Velocity.obtain(
                                        directionMagnitude * (float)Math.cos(direction),
                                        directionMagnitude * (float)Math.sin(direction));
                            }

                            // apply variance to particle direction vector.
                            particle.location.velocity.setXY(
                                velocityXMultiplier *
                                (directionTemp.x +
                                 ((randomizeInitialVelocity * Geometry.randomSigned()) *
                                  directionTemp.x)),
                                velocityYMultiplier *
                                (directionTemp.y +
                                 ((randomizeInitialVelocity * Geometry.randomSigned()) *
                                  directionTemp.y)));
                        }
                        else
                        {
                            // The same per-axis variance and multipliers, applied to
                            // initialVelocity directly when no direction randomization is set.
                            particle.location.velocity.setXY(
                                velocityXMultiplier *
                                (initialVelocity.x +
                                 ((randomizeInitialVelocity * Geometry.randomSigned()) *
                                  initialVelocity.x)),
                                velocityYMultiplier *
                                (initialVelocity.y +
                                 ((randomizeInitialVelocity * Geometry.randomSigned()) *
                                  initialVelocity.y)));
                        }

                        // copy the decay of the initial velocity.
                        particle.location.velocity.decay =
                            initialVelocity.decay;
                        // Each emitted particle consumes one unit of the accumulator, leaving only
                        // the fraction after the loop.
                        particlesToEmit -= 1.0f;

                        // next particle...
                        ++particleIndex;
                        // Templates are used in round-robin order; the index wraps to 0 after the
                        // last one.
                        if (particleIndex >= particles.size())
                        {
                            particleIndex = 0;
                        }
                    }
                    // Once the window has closed, the pause is armed with its configured length
                    // before the next tick enters the delay branch.
                    if (emissionTimer < 0)
                    {
                        delayCountdown = delayBetweenEmissions;
                    }
                }
                else
                {
                    // With delayBetweenEmissions 0, the first delay tick already drives the
                    // countdown to 0 or below, so the next window opens immediately.
                    delayCountdown -= dt;
                    if (delayCountdown <= 0)
                    {
                        // An emission counts as done only after its pause ends. With
                        // numberOfEmissions 1, the count drops to 0 on the first tick after the
                        // window closes, and finished is set below.
                        --remainingEmissions;
                        emissionTimer = emissionTime;
                    }
                }
            }
            // This check sits outside the remainingEmissions > 0 branch, so numberOfEmissions 0
            // marks the generator finished on its first running tick without emitting.
            if (remainingEmissions <= 0)
            {
                finished = true;
            }
        }
        // Repeating runs whether or not the generator is finished. Because repeatCountdown starts
        // at 0, a nonzero interval triggers restart on the very first running tick, and after that
        // every repeatInterval seconds.
        if (repeatInterval != 0)
        {
            repeatCountdown -= dt;
            if (repeatCountdown <= 0)
            {
                restart();
            }
        }
    }

    @Override
    public final void serialize(DataWriter writer)
    {
        // Each template is written under its own particle key, followed by the settings, with the
        // base object nested under base. Runtime state is not written: timers, countdowns,
        // particlesToEmit, phase, particleIndex, finished and target are all left out, so a loaded
        // generator starts a fresh cycle.
        writer.beginObject("Generator");

        for (DrawableObject particle : (ArrayList<DrawableObject>)particles)
        {
            writer.writeKey("particle");
            particle.serialize(writer);
        }

        writer.writeKey("initial_velocity");
        initialVelocity.write(writer);
        writer.writeFloat(
            "randomize_initial_velocity",
            randomizeInitialVelocity);
        writer.writeFloat("velocity_x_multiplier", velocityXMultiplier);
        writer.writeFloat("velocity_y_multiplier", velocityYMultiplier);
        writer.writeFloat("amount", amount);
        writer.writeFloat("particle_life", particleLife);
        writer.writeFloat(
            "randomize_particle_life",
            randomizeParticleLife);

        writer.writeBoolean("randomize_location", randomizeLocation);
        writer.writeFloat("randomize_location_min", randomizeLocationMin);
        writer.writeFloat("randomize_location_max", randomizeLocationMax);
        writer.writeFloat("randomize_direction", randomizeDirection);
        writer.writeBoolean(
            "sync_direction_with_location",
            syncDirectionWithLocation);
        writer.writeBoolean("use_even_spread", useEvenSpread);
        writer.write("repeat_times", repeatTimes);
        writer.writeFloat("repeat_interval", repeatInterval);
        writer.writeBoolean(
            "randomize_distribution",
            randomizeDistribution);

        writer.writeBoolean("is_instant", isInstant);
        writer.writeFloat("emission_time", emissionTime);
        writer.writeFloat(
            "delay_between_emissions",
            delayBetweenEmissions);
        writer.write(
            "number_of_emissions",
            numberOfEmissions);

        writer.writeKey("base");
        super.serialize(writer);

        writer.endObject();
    }

    private static Generator loadFromString(String data)
    {
        // Always builds a new generator, since null is passed as the target object.
        return deserialize(data, null);
    }

    /** Reads a generator from data, into object when it is not null. */
    public static Generator deserialize(String data, Generator object)
    {
        DataReader reader = new DataReader(data);

        // A header mismatch posts a data_cast_fail error event, but parsing carries on rather than
        // returning.
        if (!reader.readHeader().equals("<Generator>"))
        {
            ErrorReport report =
                ErrorReport.create("data_cast_fail");
            report.addDetail(reader.readHeader() + " =/= <Generator>");
            Event.post(
                null,
                EventType.ERROR,
                "data_cast_fail",
                report);
        }

        Generator result;
        // When an existing generator is passed in, it is filled in place and returned. Keys absent
        // from the data keep that object's current values.
        if (object == null)
        {
            result =
                new Generator("generator", (DrawableObject)null);
        }
        else
        {
            result = object;
        }

        // Clearing first drops the constructor's placeholder or any old templates; each particle
        // block then appends one object loaded through FileUtil.load.
        result.particles.clear();
        while (reader.hasNext())
        {
            String blockName = reader.next();
            if (blockName.equals("particle"))
            {
                result.particles.add(
                    (DrawableObject)FileUtil.load(reader.next()));
            }

            // The particle branch has no continue, so control falls through these checks, none of
            // which match particle.
            if (blockName.equals("initial_velocity"))
            {
                result.initialVelocity =
                    Velocity.parse(reader.next());
                continue;
            }
            if (blockName.equals("randomize_initial_velocity"))
            {
                result.randomizeInitialVelocity = reader.readFloat();
                continue;
            }
            if (blockName.equals("velocity_x_multiplier"))
            {
                result.velocityXMultiplier = reader.readFloat();
                continue;
            }
            if (blockName.equals("velocity_y_multiplier"))
            {
                result.velocityYMultiplier = reader.readFloat();
                continue;
            }
            if (blockName.equals("amount"))
            {
                result.amount = reader.readFloat();
                continue;
            }
            if (blockName.equals("particle_life"))
            {
                result.particleLife = reader.readFloat();
                continue;
            }
            if (blockName.equals("randomize_particle_life"))
            {
                result.randomizeParticleLife = reader.readFloat();
                continue;
            }
            if (blockName.equals("randomize_location"))
            {
                result.randomizeLocation = reader.readBoolean();
                continue;
            }
            if (blockName.equals("randomize_location_min"))
            {
                result.randomizeLocationMin = reader.readFloat();
                continue;
            }
            if (blockName.equals("randomize_location_max"))
            {
                result.randomizeLocationMax = reader.readFloat();
                continue;
            }
            if (blockName.equals("randomize_direction"))
            {
                result.randomizeDirection = reader.readFloat();
                continue;
            }
            if (blockName.equals("sync_direction_with_location"))
            {
                result.syncDirectionWithLocation = reader.readBoolean();
                continue;
            }
            if (blockName.equals("use_even_spread"))
            {
                result.useEvenSpread = reader.readBoolean();
                continue;
            }
            if (blockName.equals("repeat_times"))
            {
                result.repeatTimes = reader.readInt();
                continue;
            }
            if (blockName.equals("repeat_interval"))
            {
                result.repeatInterval = reader.readFloat();
                continue;
            }
            if (blockName.equals("randomize_distribution"))
            {
                result.randomizeDistribution = reader.readBoolean();
                continue;
            }

            if (blockName.equals("is_instant"))
            {
                result.isInstant = reader.readBoolean();
                continue;
            }
            if (blockName.equals("emission_time"))
            {
                // The timer is rearmed together with the window length so the loaded value takes
                // effect right away.
                result.emissionTime = reader.readFloat();
                result.emissionTimer = result.emissionTime;
                continue;
            }
            if (blockName.equals("delay_between_emissions"))
            {
                // Only the setting is loaded here; delayCountdown keeps the value it already had.
                result.delayBetweenEmissions = reader.readFloat();
                continue;
            }
            if (blockName.equals("number_of_emissions"))
            {
                // The remaining count is reset with the total so the loaded generator performs the
                // full number of emissions.
                result.numberOfEmissions = reader.readInt();
                result.remainingEmissions = result.numberOfEmissions;
                continue;
            }

            if (blockName.equals("base"))
            {
                // The base block is applied onto the same result, so base fields and the
                // generator's own fields end up in one object.
                ParticleSystemObject.deserializeOnto(reader.next(), result);
                continue;
            }

            // Names not matched by any branch are skipped without consuming a value.
            if (blockName.equals("deserialize_action"))
            {
                result.deserializeAction(
                    "<ParticleSystem>", reader.next());
            }
        }

        return result;
    }

    @Override
    public final Copyable copy()
    {
        return copyInto(null);
    }

    @Override
    public final Copyable copyInto(Copyable parentObject)
    {
        // Without a destination, a new generator is built. A non-null destination must be a
        // Generator, or the cast below throws ClassCastException.
        if (parentObject == null)
        {
            parentObject =
                new Generator("generator", (DrawableObject)null);
        }
        Generator copy = (Generator)parentObject;

        // Base fields are copied before the generator's own fields.
        super.copyInto(parentObject);

        /* copy particles. */
        copy.particles = new ArrayList();
        if (particles != null)
        {
            for (DrawableObject particle : (ArrayList<DrawableObject>)particles)
            {
                copy.particles.add(
                    (DrawableObject)particle.copy());
            }
        }

        copy.particleIndex = particleIndex;
        // Values are written into the copy's own Velocity object, so later edits to one
        // generator's initial velocity do not affect the other.
        initialVelocity.copyInto(copy.initialVelocity);
        copy.randomizeInitialVelocity = randomizeInitialVelocity;
        copy.velocityXMultiplier = velocityXMultiplier;
        copy.velocityYMultiplier = velocityYMultiplier;
        copy.amount = amount;
        copy.particleLife = particleLife;
        copy.randomizeParticleLife = randomizeParticleLife;

        copy.randomizeLocation = randomizeLocation;
        copy.randomizeLocationMin = randomizeLocationMin;
        copy.randomizeLocationMax = randomizeLocationMax;
        copy.randomizeDirection = randomizeDirection;
        copy.syncDirectionWithLocation = syncDirectionWithLocation;
        copy.useEvenSpread = useEvenSpread;
        copy.repeatTimes = repeatTimes;
        copy.repeatInterval = repeatInterval;
        copy.randomizeDistribution = randomizeDistribution;

        // target is shared by reference, so both generators emit into the same object.
        copy.target = target;
        // Runtime counters are copied as well, so the copy resumes at the same point in the
        // emission cycle instead of starting over.
        copy.repeatCountdown = repeatCountdown;
        copy.finished = finished;
        copy.particlesToEmit = particlesToEmit;

        copy.distributionPhase = distributionPhase;

        copy.isInstant = isInstant;
        copy.emissionTimer = emissionTimer;
        copy.emissionTime = emissionTime;
        copy.delayCountdown = delayCountdown;
        copy.delayBetweenEmissions = delayBetweenEmissions;
        copy.remainingEmissions = remainingEmissions;
        copy.numberOfEmissions = numberOfEmissions;

        return copy;
    }

    @Override
    public final Object clone()
    {
        // Delegates to copyInto, so clone gives the same deep copy as copy rather than a
        // field-by-field Object.clone.
        return copyInto(null);
    }
}
