package com.zenbetia.tools.tile.baidu;

/**
 * Declares no members, so it holds no state and does nothing.
 */
class GetTileByRect$1 {}
