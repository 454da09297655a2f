package com.evvolia.brick;

/** Achievement progress as kept on the game server. The listener holds one; no member is read yet. */
public class AchiveProgressServerData {
}
