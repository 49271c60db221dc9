# Stand-in for py4j's Python package, which no registry reachable here serves; see java_gateway.
