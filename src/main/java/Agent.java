/**
 * Simulates one boxer in a two-fighter bout, linked to its opponent through peer and drawing
 * through the shared GameCanvas sprites. The player side is driven by handleKeys and the computer
 * side by reactTo and chooseAction; both only change state and position. tick then advances the
 * state each frame, regenerates or spends stamina, and turns a finished wind-up into applyDamage
 * on the peer. State codes use bit flags: 0x10 marks movement states 17 to 20 and 0x20 marks punch
 * states 33 (wind-up) and 34 (follow-through), while 1 is stunned and 2 is knocked out.
 */
public class Agent {
    /**
     * The other fighter; it must be set before any input, AI or damage call, since those read its
     * state, position, reflexes and health.
     */
    public Agent peer;
    GameCanvas world;
    AnimatedSprite current;
    int roundDamage;
    int state;
    int speed;
    int posX;
    int posY;
    int punchDamage;
    /**
     * Health and stamina carry 8 fractional bits, so a maxHealth of 100 allows up to 25600 here.
     */
    int health;
    int reflexes;
    int rate;
    int maxHealth;
    /**
     * Punch code (punchType + hand, 0 to 3) that the peer must throw into this punch for its
     * damage not to be halved.
     */
    int counterPunch;
    int fightDamage;
    /**
     * True for a leading punch, false for a counter thrown into the peer's punch; applyDamage
     * compares both fighters' flags.
     */
    boolean aggressive;
    boolean isOpponent;
    int hand;
    int maxStamina;
    int punchType;
    /**
     * Counts tick calls in the current state and is reset by setState; the circling AI leaves
     * after more than 4.
     */
    int stateTicks;
    int rank;
    /**
     * Set to 1000 when this fighter is hit and lowered by delta on every tick, even when knocked
     * out.
     */
    int hitTimer;
    int bob;
    int scale;
    int stamina;
    /**
     * Code of the last punch started, or -1 once all keys are released, so the player cannot
     * repeat a punch without letting go first.
     */
    int lastPunch;
    int timer;
    int moveCount;
    boolean showHint;
    int hintSide;
    int hintIndex;
    String label = "";

    Agent(GameCanvas world) {
        this.world = world;
    }

    /**
     * A full reset restores health and clears fight damage; otherwise health recovers by rate * 60
     * up to the maximum, e.g. rate 10 adds 600, about 2.3 points. The opponent starts at y 250 and
     * the player at -250.
     */
    void reset(boolean fullReset) {
        this.stamina = (this.maxStamina << 8);
        if (fullReset) {
            this.health = (this.maxHealth << 8);
        } else {
            this.health = Math.min(this.maxHealth << 8, this.health + this.rate * 60);
        }
        this.speed = 2;
        this.scale = 20;
        this.posX = 0;
        this.posY = (this.isOpponent ? 250 : -250);
        this.lastPunch = -1;
        if (fullReset) {
            this.fightDamage = 0;
        }
        this.roundDamage = 0;
        setState(0);
    }

    /**
     * Resets stateTicks and plays entry animations for idle and stun only; stun also starts the
     * 500-unit timer, while other states leave sprites as they are.
     */
    void setState(int newState) {
        this.stateTicks = 0;
        this.state = newState;
        switch (newState) {
            case 0:
                if (this.isOpponent) {
                    this.world.opponentSprite.setSequence(0);
                } else {
                    this.world.leftGlove.setSequence(0);
                    this.world.rightGlove.setSequence(1);
                }
                break;
            case 1:
                this.timer = 500;
                if (this.isOpponent) {
                    this.world.opponentSprite.setSequence(2);
                }
        }
    }

    void handleKeys(long keys, int amount) {
        if ((this.state == 1) || (this.state == 2)) {
            return;
        }
        // Releasing every key ends a movement state and allows the last punch again.
        if (keys == 0L) {
            if ((this.state & 0x10) != 0) {
                setState(0);
            }
            this.lastPunch = -1;
        }
        // During a wind-up, releasing this punch's key (0x2 or 0x40 for hand 0, 0x8 or 0x10 for
        // hand 1) cancels it as a feint.
        if (this.state == 33) {
            if (this.hand == 0) {
                if (((this.punchType == 0) && ((keys & 0x2) == 0L)) || ((this.punchType == 2) && ((keys & 0x40) == 0L))) {
                    cancelPunch();
                }
            } else if (((this.punchType == 0) && ((keys & 0x8) == 0L)) || ((this.punchType == 2) && ((keys & 0x10) == 0L))) {
                cancelPunch();
            }
            this.moveCount += 1;
        } else if ((this.state & 0x20) == 0) {
            // keys is compared for equality, so a punch starts only from one key alone; it leads
            // when the peer is not already punching.
            boolean leading = (this.peer.state & 0x20) == 0;
            if (keys == 2L) {
                startPunch(0, 0, leading);
            } else if (keys == 16L) {
                startPunch(1, 2, leading);
            } else if (keys == 8L) {
                startPunch(1, 0, leading);
            } else if (keys == 64L) {
                startPunch(0, 2, leading);
            }
        }
        // Skipped once a punch has just started above, because the state then carries the 0x20
        // bit.
        if ((this.state & 0x20) == 0) {
            if (keys == 128L) {
                setState(19);
                circle(-amount);
            } else if (keys == 512L) {
                setState(20);
                circle(amount);
            } else if (keys == 4L) {
                setState(18);
                driftBy(amount);
            } else if (keys == 256L) {
                setState(17);
                driftBy(-amount);
            }
        }
    }

    /**
     * If the peer is not punching it answers with a leading punch from the opposite hand when 50
     * plus a random roll exceeds its reflexes, so lower reflexes counter more often.
     */
    void cancelPunch() {
        setState(0);
        if ((this.peer.state & 0x20) == 0) {
            if (50 + AppMidlet.nextRandom(60) > this.peer.reflexes) {
                this.peer.startPunch(1 - this.hand, 0, true);
            }
        }
    }

    /**
     * punchType is 0 or 2 and hand 0 or 1, so their sum is a distinct code from 0 to 3 and equals
     * punchType | hand in the switch below.
     */
    void startPunch(int hand, int punchType, boolean aggressive) {
        if ((!this.isOpponent) && (punchType + hand == this.lastPunch)) {
            return;
        }
        setState(33);
        this.moveCount = 0;
        this.aggressive = aggressive;
        this.punchType = punchType;
        this.hand = hand;
        this.lastPunch = (punchType + hand);
        // Picks at random whether the peer must answer with this hand's 0-based code or its
        // 2-based one.
        if (AppMidlet.nextRandom(2) == 0) {
            this.counterPunch = hand;
        } else {
            this.counterPunch = (2 + hand);
        }
        this.stamina = Math.max(0, this.stamina - 2000);
        if (this.isOpponent) {
            // Only with careerMode 0 does the opponent flag a hint showing the side and the
            // counter code.
            this.showHint = this.world.careerMode == 0;
            this.hintSide = hand;
            this.hintIndex = this.counterPunch;
            this.current = this.world.opponentSprite;
            switch (hand) {
                case 0:
                    this.current.setSequence(3);
                    break;
                case 1:
                    this.current.setSequence(4);
            }
        } else {
            this.current = (hand == 0 ? this.world.leftGlove : this.world.rightGlove);
            switch (punchType | hand) {
                case 0:
                    this.world.leftGlove.setSequence(2);
                    this.world.rightGlove.setSequence(7);
                    break;
                case 1:
                    this.world.leftGlove.setSequence(6);
                    this.world.rightGlove.setSequence(3);
                    break;
                case 2:
                    this.world.leftGlove.setSequence(4);
                    this.world.rightGlove.setSequence(7);
                    break;
                case 3:
                    this.world.rightGlove.setSequence(5);
                    this.world.leftGlove.setSequence(6);
            }
        }
    }

    /**
     * Switches the active sprite from the wind-up to the strike animation; e.g. old step 1 with a
     * 4-step strike sequence resumes at step 2.
     */
    void throwPunch() {
        int step = this.current.getStep();
        if (this.isOpponent) {
            this.current.setSequence(5 + this.hand);
        } else {
            this.current.setSequence(8 + this.punchType + this.hand);
        }
        // continue the new sequence from the mirrored position of the old one
        this.current.setStep(Math.max(0, this.current.getStepCount() - 1 - step));
        setState(34);
    }

    void tick(int delta) {
        this.hitTimer -= delta;
        if (this.state == 2) {
            return;
        }
        if (this.state == 1) {
            this.timer -= delta;
            if (this.timer < 0) {
                setState(0);
            }
            return;
        } else if (this.state == 33) {
            if (this.current.isLastStep()) {
                // Damage is 1000 + maxStamina * 8, or * 10 for hand 1, capped by current stamina;
                // maxStamina 100 and hand 1 give 2000, so a tired fighter hits only as hard as its
                // stamina.
                this.punchDamage = Math.min(this.stamina, 1000 + this.maxStamina * (8 + (this.hand == 1 ? 2 : 0)));
                this.stamina -= this.punchDamage;
                throwPunch();
                applyDamage(this.punchDamage);
            }
        } else if (this.state == 34) {
            if (this.current.isLastStep()) {
                setState(0);
            }
        } else {
            // Only idle and movement states regenerate: rate 10 and delta 50 add 25 stamina and
            // 500 / 300 = 1 health unit.
            this.stamina = Math.min(this.maxStamina << 8, this.stamina + this.rate * delta / 20);
            this.health = Math.min(this.maxHealth << 8, this.health + this.rate * delta / 300);
        }
        this.stateTicks += 1;
    }

    /**
     * Computer-side counterpart of handleKeys; it continues the current movement, decides when to
     * leave it, and calls chooseAction from idle and while advancing.
     */
    void reactTo(int amount) {
        if ((this.state == 1) || (this.state == 2)) {
            return;
        }
        if (this.state == 0) {
            this.world.opponentSprite.setSequence(0);
            chooseAction();
        } else if (this.state == 33) {
            // While the wind-up sprite is at step 1 and the peer is not punching, the punch is
            // aborted when 50 plus a random roll is below reflexes.
            if (this.world.opponentSprite.getStep() == 1) {
                if ((this.peer.state & 0x20) == 0) {
                    if (50 + AppMidlet.nextRandom(90) < this.reflexes) {
                        setState(0);
                    }
                }
            }
        } else if (this.state == 17) {
            driftBy(-amount);
            this.world.opponentSprite.setSequence(1);
            // State 17 keeps moving by a negative amount until the fighters are more than 300
            // apart.
            checkOutOfReach();
        } else if (this.state == 18) {
            driftBy(amount);
            this.world.opponentSprite.setSequence(0);
            chooseAction();
        } else if (this.state == 20) {
            circle(amount);
            // Circling stops after more than 4 ticks or once the peer enters state 19.
            if ((this.stateTicks > 4) || (this.peer.state == 19)) {
                setState(0);
            }
        } else if (this.state == 19) {
            circle(-amount);
            if ((this.stateTicks > 4) || (this.peer.state == 20)) {
                setState(0);
            }
        }
    }

    void chooseAction() {
        int roll;
        if (inReach()) {
            // Against an aggressive punch it may counter with the same hand as a non-aggressive
            // punch, which applyDamage triples; the health-percentage roll must exceed 20, so a
            // hurt fighter rarely counters.
            if ((this.peer.state & 0x20) != 0) {
                if (this.peer.aggressive) {
                    if (AppMidlet.nextRandom(this.health * 100 / (this.maxHealth << 8)) > 20) {
                        if (40 + AppMidlet.nextRandom(70) < this.reflexes) {
                            startPunch(this.peer.hand, 0, false);
                            return;
                        }
                    }
                }
                if (30 + AppMidlet.nextRandom(60) < this.reflexes) {
                    setState(17);
                } else {
                    setState(0);
                }
            } else {
                // Leads only above 20% health, after a reflex roll and a stamina-percentage roll
                // over 40, with a random hand.
                if ((100 * this.health / (this.maxHealth << 8) > 20) &&
                        (30 + AppMidlet.nextRandom(70) < this.reflexes) &&
                        (AppMidlet.nextRandom(this.stamina * 100 / (this.maxStamina << 8)) > 40)) {
                    startPunch(AppMidlet.nextRandom(2), 0, true);
                    return;
                }
                // Rolls below 2 advance, 2 to 5 circle in state 19, the rest circle in state 20.
                roll = AppMidlet.nextRandom(10);
                if (roll < 2) {
                    setState(18);
                } else if (roll < 6) {
                    setState(19);
                } else if (roll >= 6) {
                    setState(20);
                }
            }
        } else {
            // The bound is peer health as a percentage of own health, e.g. 12800 against 25600
            // gives 50, so a weaker peer makes advancing more likely.
            if (AppMidlet.nextRandom(this.peer.health * 100 / this.health) < 50) {
                setState(18);
                return;
            }
            roll = AppMidlet.nextRandom(10);
            if (roll < 2) {
                setState(17);
            } else if (roll < 6) {
                setState(19);
            } else if (roll >= 6) {
                setState(20);
            }
        }
    }

    /**
     * Uses the same 300 limit as inReach and reports whether it ended the state.
     */
    boolean checkOutOfReach() {
        boolean outOfReach;
        if (outOfReach = this.world.distance > 300) {
            setState(0);
        }
        return outOfReach;
    }

    boolean inReach() {
        return this.world.distance <= 300;
    }

    /**
     * Against a punching peer, a lead into a counter does nothing, a counter into a lead triples,
     * and a code other than the peer's counterPunch halves, so 2000 can become 6000 or 3000. A
     * moving peer may dodge on a reflex roll; an idle or stunned peer takes a third.
     */
    void applyDamage(int damage) {
        if ((this.peer.state & 0x20) != 0) {
            if ((this.aggressive) && (!this.peer.aggressive)) {
                return;
            }
            if ((!this.aggressive) && (this.peer.aggressive)) {
                damage *= 3;
            }
            if (this.punchType + this.hand != this.peer.counterPunch) {
                damage /= 2;
            }
        } else if ((this.peer.state & 0x10) != 0) {
            if (20 + AppMidlet.nextRandom(70) < this.peer.reflexes) {
                return;
            }
        } else {
            damage /= 3;
        }
        this.peer.hitTimer = 1000;
        if (damage > 500) {
            this.world.vibrateIfEnabled(25L);
        }
        this.roundDamage += damage;
        this.fightDamage += damage;
        // With careerMode 0 health cannot fall below 2500, so a punch never knocks the peer out in
        // that mode.
        int floor = this.world.careerMode == 0 ? 2500 : 0;
        this.peer.health = Math.max(floor, this.peer.health - damage);
        if (this.peer.health == 0) {
            this.peer.setState(2);
        } else {
            this.peer.setState(1);
        }
    }

    // computeDistanceAngle packs the distance in the high 32 bits and the angle in the low 32 bits
    void driftBy(int amount) {
        // Steps along the line to the peer by amount scaled by scale; angle indices wrap at 1024
        // and x adds 256, a quarter turn. moveTowards may then push or drag the peer.
        long distAngle = this.world.computeDistanceAngle(this.posX, this.posY, this.peer.posX, this.peer.posY);
        int angle = (int) (distAngle & 0xFFFFFFFF);
        moveTowards(this.peer, this.posX + this.world.sineTable[(angle + 256 & 0x3FF)] * amount * this.scale / 655360, this.posY + this.world.sineTable[(angle & 0x3FF)] * amount * this.scale / 655360, false);
    }

    /**
     * Orbits at the current distance by shifting the angle by amount * speed / 20, e.g. 10 * 2 /
     * 20 = 1 unit; the move is direct, so the peer is never pushed.
     */
    void circle(int amount) {
        long distAngle = this.world.computeDistanceAngle(this.posX, this.posY, this.peer.posX, this.peer.posY);
        int distance = (int) (distAngle >> 32);
        int angle = (int) (distAngle & 0xFFFFFFFF) + amount * this.speed / 20;
        moveTowards(this.peer, this.peer.posX - (this.world.sineTable[(angle + 256 & 0x3FF)] * distance >> 15), this.peer.posY - (this.world.sineTable[(angle & 0x3FF)] * distance >> 15), true);
    }

    /**
     * Clamps the target to plus or minus 950 per axis. Unless direct, a gap over maxDistance drags
     * other by (dist - maxDistance) / dist of it, e.g. dist 500 with max 400 moves it a fifth of
     * the way.
     */
    void moveTowards(Agent other, int targetX, int targetY, boolean direct) {
        int x = Math.max(-950, Math.min(950, targetX));
        int y = Math.max(-950, Math.min(950, targetY));
        if (!direct) {
            int dist = (int) (this.world.computeDistanceAngle(x, y, other.posX, other.posY) >> 32);
            if (dist > this.world.maxDistance) {
                other.posX += (x - other.posX) * (dist - this.world.maxDistance) / dist;
                other.posY += (y - other.posY) * (dist - this.world.maxDistance) / dist;
            } else if (dist < this.world.minDistance) {
                int otherX = Math.max(-950, Math.min(950, other.posX + (x - this.posX)));
                int otherY = Math.max(-950, Math.min(950, other.posY + (y - this.posY)));
                int gap = (int) (this.world.computeDistanceAngle(this.posX, this.posY, otherX, otherY) >> 32);
                x = otherX + (this.posX - otherX) * this.world.minDistance / gap;
                y = otherY + (this.posY - otherY) * this.world.minDistance / gap;
                other.posX = otherX;
                other.posY = otherY;
            }
        }
        this.posX = x;
        this.posY = y;
    }
}
