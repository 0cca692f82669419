package com.dranotec.a.collision;

import com.dranotec.engine.Body;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Shape;
import com.dranotec.engine.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class CollisionResolver extends CollisionPhase
{

    // every body seen so far, kept sorted by the left edge of its shape between calls
    private ArrayList                             pending           = null;

    private boolean initialized = false;

    // Set on the camera-bounds chain; no pass reads it.
    public boolean exclusive = false;

    public CollisionResolver(final PhaseMode detectMode)
    {
        super(detectMode);
    }

    /**
     * Determines which bodies are colliding and sends Events as such
     * 
     * @param firstBodies the first set of bodies to check for collision
     * @param secondBodies the second set of bodies to check for collision
     * @return the pairs whose shapes overlap
     */
    @Override
    public final ArrayList computePairs(final ArrayList firstBodies, final ArrayList secondBodies, final ArrayList unused)
    {
        final ArrayList contactPairs = new ArrayList();
        final ArrayList activePairs = new ArrayList();

        Body nextBody = null;
        Body currentBody = null;

        DrawableObject first = null;

        boolean changed = false;
        // The kept list would mix in bodies of the other rules that share this phase, so each
        // call sorts only the two lists it is given.
        pending = null;
        final boolean resumed = pending != null;

        // tag every body with its side; on later calls collect new bodies and
        // note whether the kept list has to be sorted again

        Iterator it = firstBodies.iterator();
        while (it.hasNext())
        {
            currentBody = (Body) it.next();

            // mark which side this body belongs to
            currentBody.group = 1;

            if (resumed)
            {
                if (!pending.contains(currentBody))
                {
                    pending.add(currentBody);
                    changed = true;
                }
                first = (DrawableObject) currentBody.getObject();
                if (first.isActive)
                {
                    changed = true;
                    first.isActive = false;
                }
            }
        }

        it = secondBodies.iterator();
        while (it.hasNext())
        {

            currentBody = (Body) it.next();

            // mark which side this body belongs to
            currentBody.group = 2;

            if (resumed)
            {
                if (!pending.contains(currentBody))
                {
                    pending.add(currentBody);
                    changed = true;
                }
                first = (DrawableObject) currentBody.getObject();
                if (first.isActive)
                {
                    changed = true;
                    first.isActive = false;
                }
            }
        }

        ArrayList sortList = new ArrayList();

        if (pending == null)
        {
            pending = sortList;
        } else
        {
            sortList = pending;
        }

        if (!resumed)
        {
            sortList.addAll(firstBodies);
            sortList.addAll(secondBodies);
            changed = true;
        }

        if (changed)
        {
            // sort all of the current bodies by the left edge of their shape
            Collections.sort(sortList, new BodyZComparator(this));
        }

        final ArrayList collidableList = new ArrayList();
        final ArrayList removeList = new ArrayList();
        Body check = null;
        if (sortList.size() > 0)
        {
            collidableList.add(sortList.get(0));

            // sweep along x: compare each body with the bodies whose x range
            // may still overlap it

            for (int i = 1; i < sortList.size(); i++)
            {
                nextBody = (Body) sortList.get(i);

                final float leftEdge = nextBody.getShape().getMinX();

                for (int j = 0; j < collidableList.size(); j++)
                {
                    check = (Body) collidableList.get(j);

                    if (leftEdge > check.getShape().getMaxX())
                    {

                        removeList.add(check);

                    } else
                    {

                        if (nextBody.group != check.group)
                        {

                            // pair bodies from opposite sides, first side first

                            if (nextBody.group == 1)
                            {
                                contactPairs.add(new CollisionPair(nextBody,
                                        check));
                            } else
                            {
                                contactPairs.add(new CollisionPair(check,
                                        nextBody));
                            }
                        }
                    }
                }
                // throw in the current
                // bounding box

                collidableList.add(nextBody);

                // remove all of the out of
                // range boxes

                final Iterator removeit = removeList.iterator();
                while (removeit.hasNext())
                {
                    check = (Body) removeit.next();
                    collidableList.remove(check);
                }

                removeList.clear();
            }
        }

        // check Bodys against each other and dispatch Events

        DrawableObject o1 = null;
        DrawableObject o2 = null;

        ContactPair pair1 = null;
        ContactPair pair2 = null;

        final Iterator collisionit = contactPairs.iterator();
        while (collisionit.hasNext())
        {

            final CollisionPair pair = (CollisionPair) collisionit.next();

            o1 = (DrawableObject) pair.first.getObject();
            o2 = (DrawableObject) pair.second.getObject();

            if ((o1 != o2) && !o1.hasAncestor(o2) && o1.needsUpdate
                    && (o1.needsRedraw || o1.isVisible())
                    && pair.first.isEnabled() && (pair.first != pair.second)
                    && o2.needsUpdate
                    && (ignored || o2.needsRedraw || o2.isVisible())
                    && ((pair.first.exclusions == null) || !pair.first.exclusions.contains(o2))
                    && ((pair.second.exclusions == null) || !pair.second.exclusions.contains(o1))
                    && ((pair.first.excludedGroups == null) || !pair.first.excludedGroups
                            .contains(secondGroup))
                    && ((pair.second.excludedGroups == null) || !pair.second.excludedGroups
                            .contains(firstGroup))
                    && pair.second.isEnabled())
            {

                // broad-phase check on the y ranges
                final Shape s1 = pair.first.getShape();
                final Shape s2 = pair.second.getShape();

                CollisionSystem.checkCount++;

                if (s1.getMinY() > s2.getMaxY())
                {
                    continue;
                }

                if (s1.getMaxY() < s2.getMinY())
                {
                    continue;
                }

                // the shorter push, along x or y, that moves the first shape out of the second
                final float pushX = s1.getMaxX() - s2.getMinX() < s2.getMaxX() - s1.getMinX() ? s2.getMinX() - s1.getMaxX() : s2.getMaxX() - s1.getMinX();
                final float pushY = s1.getMaxY() - s2.getMinY() < s2.getMaxY() - s1.getMinY() ? s2.getMinY() - s1.getMaxY() : s2.getMaxY() - s1.getMinY();
                pair.contactNormal = Math.abs(pushX) < Math.abs(pushY) ? new Vector2(pushX, 0f) : new Vector2(0f, pushY);
                activePairs.add(pair);

                if ((next == null) && (mode == PhaseMode.DETECT))
                {

                    pair1 = new ContactPair(o1, o2, pair.first, pair.second);
                    pair1.contactNormal = new Vector2(o1.location.getX()
                            - o2.location.getX(), o1.location.getY()
                            - o2.location.getY());

                    pair2 = new ContactPair(o2, o1, pair.second, pair.first);
                    pair2.contactNormal = pair1.contactNormal.copy();
                    pair2.contactNormal.negate();

                    o1.handleEvent(new Event(o2, EventType.GAME,
                            "collision", pair1));
                    if (pair.first.listening)
                    {
                        pair.first.handleEvent(new Event(o2,
                                EventType.GAME,
                                "collision", pair1));
                    }
                    o2.handleEvent(new Event(o1, EventType.GAME,
                            "collision", pair2));
                    if (pair.second.listening)
                    {
                        pair.second.handleEvent(new Event(o1,
                                EventType.GAME,
                                "collision", pair2));
                    }
                }
            }
        }

        return activePairs;
    }

    /*
     * Moves the colliding objects according to the given rules and notifies
     * both objects of the collision.
     */
    @Override
    public final void resolvePairs(final ArrayList collisions,
            final ResolutionMode object1ContactRule,
            final ResolutionMode object2ContactRule)
    {

        CollisionPair cpair = null;
        DrawableObject o1 = null;
        DrawableObject o2 = null;

        Vector2 contact1 = null;
        Vector2 contact2 = null;

        // iterate through all of the collisions that have been triggered

        final Iterator fit = collisions.iterator();

        while (fit.hasNext())
        {
            cpair = (CollisionPair) fit.next();

            o1 = (DrawableObject) cpair.first.getObject();
            o2 = (DrawableObject) cpair.second.getObject();

            if (o1.needsUpdate && o2.needsUpdate)
            {
                CollisionSystem.hitCount++;

                contact1 = cpair.contactNormal.copy();
                contact2 = cpair.contactNormal.copy();
                contact2.negate();

                if (object1ContactRule == ResolutionMode.RESOLVE
                        && object2ContactRule == ResolutionMode.NONE)
                {
                    translateBody(o1, cpair.contactNormal);
                } else if (object1ContactRule == ResolutionMode.NONE
                        && object2ContactRule == ResolutionMode.RESOLVE)
                {
                    cpair.contactNormal.negate();
                    translateBody(o2, cpair.contactNormal);
                } else if (object1ContactRule == ResolutionMode.RESOLVE
                        && object2ContactRule == ResolutionMode.RESOLVE)
                {
                    translateBody(o1, cpair.contactNormal);
                    cpair.contactNormal.negate();
                    translateBody(o2, cpair.contactNormal);
                }

                final ContactPair pair1 = new ContactPair(o1, o2, cpair.first,
                        cpair.second);
                pair1.contactNormal = contact1;
                final ContactPair pair2 = new ContactPair(o2, o1, cpair.second,
                        cpair.first);
                pair2.contactNormal = contact2;

                o1.handleEvent(new Event(o2, EventType.GAME,
                        "collision", pair1));
                o2.handleEvent(new Event(o1, EventType.GAME,
                        "collision", pair2));
            }
        }
    }

    /**
     * @param body the body to translate by the contact vector
     * @param contact the contact vector by which the body should be translated
     */
    private static void translateBody(final DrawableObject body,
            final Vector2 contact)
    {
        body.location.setPosition(body.location.getX() + contact.getX(),
                body.location.getY() + contact.getY());
    }
}
